/*
 * Bundles a non-null TransactionData with a phone number string.
 */
package com.welvetix.pos.collection

data class SmsParameters(
    val transactionData: TransactionData,
    val phoneNumber: String
)
