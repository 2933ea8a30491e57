/*
 * Holds nullable approved and canceled totals for a closed-shifts report.
 */
package com.welvetix.pos.collection

data class ClosedShiftsReportSummary(
    val totalApproved: Int?,
    val totalCanceled: Int?,
    val totalTransactionsApproved: Int?,
    val totalTransactionsCanceled: Int?
)
