/*
 * Holds an unsuccessful-transactions report: header fields plus separate lists of failed and
 * aborted transactions, each with its count; any field may be null.
 */
package com.welvetix.pos.collection

data class UnsuccessfulTransactionsReportData(
    val issueDate: String?,
    val sellerName: String?,
    val documentType: String?,
    val document: String?,
    val serialNumber: String?,
    val fromDate: String?,
    val toDate: String?,
    val fromTime: String?,
    val toTime: String?,
    val totalFailed: Int?,
    val totalAborted: Int?,
    val failedTransactions: List<UnsuccessfulTransactionData>?,
    val abortedTransactions: List<UnsuccessfulTransactionData>?
)
