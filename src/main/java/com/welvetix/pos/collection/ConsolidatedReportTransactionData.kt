/*
 * One row of a consolidated report's transactionData list, with brand, status, payment type and
 * nullable totals.
 */
package com.welvetix.pos.collection

data class ConsolidatedReportTransactionData(
    val brand: String?,
    val status: String?,
    /**
     * [Int] - Tipo de pagamento.
     */
    val paymentType: Int?,
    val totalValue: Int?,
    val totalTransactions: Int?
)
