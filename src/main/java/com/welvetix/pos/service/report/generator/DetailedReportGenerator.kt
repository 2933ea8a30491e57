/*
 * Builds the detailed report, which lists each approved and canceled transaction on its own row
 * instead of grouping them. The entry function rejects empty input and stamps the issue date with
 * the current local time. It also attaches a total per status, computed by getTotalAmount.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.DetailedReportTransactionData
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.formatDateFromDb
import com.welvetix.pos.service.report.formatTime
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun generateDetailedReport(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>,
    genericTransaction: TransactionData?,
    filter: ReportFilter,
    formattedToday: String,
    serialNumber: String
): DetailedReportData? {
    // Null when both lists are empty or no sample transaction is given, because && binds tighter
    // than ||.
    if (approvedTransactions.isEmpty() && canceledTransactions.isEmpty() || genericTransaction == null) {
        return null
    }

    val printedAt = "$formattedToday ${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).formatTime()}"

    return DetailedReportData(
        issueDate = printedAt,
        sellerName = genericTransaction.sellerName,
        documentType = genericTransaction.documentType,
        document = genericTransaction.document,
        serialNumber = serialNumber,
        fromDate = filter.fromDate?.toString()?.formatDateFromDb(),
        toDate = filter.toDate?.toString()?.formatDateFromDb(),
        fromTime = filter.fromTime.toString(),
        toTime = filter.toTime.toString(),

        totalApproved = approvedTransactions.getTotalAmount(),
        totalCanceled = canceledTransactions.getTotalAmount(),

        approvedTransactions = approvedTransactions.toDetailedReportTransactionData(),
        canceledTransactions = canceledTransactions.toDetailedReportTransactionData()
    )
}

/**
 * One row per transaction in input order, and each row also keeps a reference to its source
 * transaction.
 */
private fun List<TransactionData>.toDetailedReportTransactionData(): List<DetailedReportTransactionData> {
    return this.map { transactionData ->
        DetailedReportTransactionData(
            paymentType = transactionData.paymentType,
            installments = transactionData.installments,
            amount = transactionData.value,
            date = transactionData.date,
            time = transactionData.hour,
            brand = transactionData.brand,
            transactionData = transactionData
        )
    }
}

/**
 * A null receiver or an empty list gives 0, and null values count as 0; e.g. [200, null, 300]
 * gives 500.
 */
fun List<TransactionData>?.getTotalAmount(): Int {
    return (this ?: emptyList()).sumOf { it.value ?: 0 }
}
