/*
 * Describes one transaction entry in a detailed report, with its TransactionData nested; all
 * fields nullable.
 */
package com.welvetix.pos.collection

data class DetailedReportTransactionData(
    val paymentType: Int?,
    val installments: Int?,
    val amount: Int?,
    val date: String?,
    val time: String?,
    val brand: String?,
    val transactionData: TransactionData?
)
