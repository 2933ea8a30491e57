/*
 * Holds one detailed report: issuer, seller, document and serial fields, a date and time range,
 * and approved and canceled counts with their transaction lists.
 */
package com.welvetix.pos.collection

/**
 * Every property is nullable, so any may be absent.
 */
data class DetailedReportData(
    val issueDate: String?,
    val sellerName: String?,
    val documentType: String?,
    val document: String?,
    val serialNumber: String?,
    val fromDate: String?,
    val toDate: String?,
    val fromTime: String?,
    val toTime: String?,
    val totalApproved: Int?,
    val totalCanceled: Int?,
    val approvedTransactions: List<DetailedReportTransactionData>?,
    val canceledTransactions: List<DetailedReportTransactionData>?,
)
