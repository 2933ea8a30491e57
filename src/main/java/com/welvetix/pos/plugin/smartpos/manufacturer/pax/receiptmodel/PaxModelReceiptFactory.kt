/*
 * Picks the receipt layout for a PaxModel and logs the choice.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel

import android.util.Log

internal object PaxModelReceiptFactory {
    fun create(model: PaxModel): PaxModelReceipt {
        Log.d("SmartPOS", "Creating receipt printer for Pax model ${model.name}.")

        // Exhaustive when: a new PaxModel entry won't compile until it is mapped here.
        return when (model) {
            PaxModel.A910 -> PaxReceiptModel910()
            PaxModel.A910S -> PaxReceiptModelA910S()
        }
    }
}
