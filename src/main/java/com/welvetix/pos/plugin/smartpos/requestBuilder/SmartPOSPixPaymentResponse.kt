/*
 * Holds a Pix payment result: a transaction string plus its TransactionData.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.collection.TransactionData

data class SmartPOSPixPaymentResponse(
    val transaction: String,
    val transactionData: TransactionData
)
