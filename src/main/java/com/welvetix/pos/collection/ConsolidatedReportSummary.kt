/*
 * Four nullable approved and canceled totals, used as a consolidated report's summary.
 */
package com.welvetix.pos.collection

data class ConsolidatedReportSummary(
    val totalApproved: Int?,
    val totalCanceled: Int?,
    val totalTransactionsApproved: Int?,
    val totalTransactionsCanceled: Int?
)
