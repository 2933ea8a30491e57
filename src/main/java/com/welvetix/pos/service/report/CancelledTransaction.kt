/*
 * Outcome of a cancellation: a success flag plus optional transaction data.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.TransactionData

data class CancelledTransaction(
    val result: Boolean,
    val transactionData: TransactionData? = null
)
