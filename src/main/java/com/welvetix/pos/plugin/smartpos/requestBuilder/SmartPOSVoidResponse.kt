/*
 * Immutable value returned for a void, pairing a transaction string with its TransactionData.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.collection.TransactionData

data class SmartPOSVoidResponse(
    val transaction: String,
    val transactionData: TransactionData
)
