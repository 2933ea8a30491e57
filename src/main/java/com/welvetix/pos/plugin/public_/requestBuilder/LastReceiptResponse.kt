/*
 * Result type of the LastReceiptRequestBuilder callback, wrapping a single non-null transaction.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.collection.TransactionData

data class LastReceiptResponse(

    @Suppress("MemberVisibilityCanBePrivate")
    val transaction: TransactionData
)
