/*
 * Holds a payment result: a transaction string plus TransactionData, exposed as a Response.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.type.Response

@Suppress("unused")
data class SmartPOSPaymentResponse(
    val transaction: String,
    val transactionData: TransactionData
) : Response
