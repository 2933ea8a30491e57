/*
 * Carries one consolidated report: seller and document details, serial number, date and time
 * range, grouped transaction rows and a summary, all nullable.
 */
package com.welvetix.pos.collection

data class ConsolidatedReportData(
    val issueDate: String?,
    val sellerName: String?,
    val documentType: String?,
    val document: String?,
    val serialNumber: String?,
    val fromDate: String?,
    val toDate: String?,
    val fromTime: String?,
    val toTime: String?,
    val transactionData: List<ConsolidatedReportTransactionData>?,
    val summary: ConsolidatedReportSummary?
)
