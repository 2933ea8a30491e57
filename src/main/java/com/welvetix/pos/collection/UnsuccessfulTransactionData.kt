package com.welvetix.pos.collection

/**
 * Data class that represents information about an unsuccessful transaction
 */
data class UnsuccessfulTransactionData(
    val amount: Int,
    val paymentType: Int,
    val installments: Int,
    val date: String,
    val hour: String,
    val status: String,
    val cause: String,
    val serialNumber: String
)
