/*
 * Serializable payment outcome extending ApiResult, carrying a status and three transaction
 * identifiers.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class PaymentResult(
    val end_to_end_id: String,
    val status: String,
    val transactionId: String,
    val terminalTransactionId: String,
) : ApiResult()
