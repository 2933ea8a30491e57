/*
 * Carries a started payment's identifiers, timestamps, redirect URL, creditor details and QR code
 * as a serializable ApiResult.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Keys match property names exactly, camel and snake case alike; every field lacks a default, so
 * decoding fails if any is missing.
 */
@Serializable
data class StartPaymentResult(
    val transactionId: String,
    val terminalTransactionId: String,
    val referenceId: String,
    val payment_id: String,
    val creation_date_time: String,
    val expiration_date_time: String,
    val redirect_url: String,
    val nameCreditor: String,
    val cpfCnpj: String,
    val qrCode: String
) : ApiResult()
