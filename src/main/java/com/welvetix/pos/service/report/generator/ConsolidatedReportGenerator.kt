/*
 * Builds the consolidated report from approved and canceled transactions and one sample
 * transaction. The entry function checks its inputs and stamps the issue date with the current
 * local time. It then combines the seller fields from the sample transaction with the filter's
 * range, the per-group totals and the overall totals. getSummary sums values and counts per
 * status, and getTransactionsByBrand groups each status list separately by payment type and brand.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.ConsolidatedReportSummary
import com.welvetix.pos.collection.ConsolidatedReportTransactionData
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.formatTime
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal fun generateConsolidatedReport(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>,
    genericTransaction: TransactionData?,
    reportFilter: ReportFilter,
    issueDate: String,
    serialNumber: String
): ConsolidatedReportData? {
    // Since && binds tighter than ||, null is returned when both lists are empty or when no sample
    // transaction is given.
    if (approvedTransactions.isEmpty() && canceledTransactions.isEmpty() || genericTransaction == null) {
        return null
    }

    // Unlike the close-shift report, the time part here comes from the system clock in the
    // device's default time zone at the moment the report is generated.
    val printedAt = "$issueDate ${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).formatTime()}"

    return ConsolidatedReportData(
        issueDate = printedAt,
        sellerName = genericTransaction.sellerName,
        documentType = genericTransaction.documentType,
        document = genericTransaction.document,

        serialNumber = serialNumber,
        fromDate = reportFilter.fromDate.toString(),
        toDate = reportFilter.toDate.toString(),
        fromTime = reportFilter.fromTime.toString(),
        toTime = reportFilter.toTime.toString(),

        transactionData = getTransactionsByBrand(approvedTransactions, canceledTransactions),
        summary = getSummary(approvedTransactions, canceledTransactions)
    )
}

private fun getSummary(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): ConsolidatedReportSummary {

    // Null values count as 0, and an empty list gives a total of 0 and a count of 0.
    val approvedTransactionsTotal = approvedTransactions.sumOf { it.value ?: 0  }
    val approvedTransactionsCount = approvedTransactions.count()

    val canceledTransactionsTotal = canceledTransactions.sumOf { it.value ?: 0 }
    val canceledTransactionsCount = canceledTransactions.count()

    return ConsolidatedReportSummary(
        totalApproved = approvedTransactionsTotal,
        totalCanceled = canceledTransactionsTotal,
        totalTransactionsApproved = approvedTransactionsCount,
        totalTransactionsCanceled = canceledTransactionsCount,
    )
}

/**
 * Approved and canceled lists are grouped separately, so all approved rows come first, each group
 * in first-appearance order. The status on each row is a fixed label, not the transactions' own
 * status field.
 */
private fun getTransactionsByBrand(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): List<ConsolidatedReportTransactionData> {

    val groups = mutableListOf<ConsolidatedReportTransactionData>()

    // Agrupar por brand e paymentType
    val groupedApproved = approvedTransactions.groupBy {
        MapBrandPaymentType(it.paymentType, it.brand)
    }

    groupedApproved.forEach { (_, transactions) ->

        var brand = ""
        var paymentType = -1

        var total = 0
        var count = 0

        // Every item in a group shares the group's key, so brand and paymentType end up equal to
        // the key, with null mapped to "" and -1. total sums the values with null as 0; e.g.
        // values 500 and null give 500 over 2 transactions.
        transactions.forEach {
            total += it.value ?: 0
            count = transactions.size

            brand = it.brand ?: ""
            paymentType = it.paymentType ?: -1
        }

        groups.add(
            ConsolidatedReportTransactionData(
                brand = brand,
                status = "approved",
                paymentType = paymentType,
                totalValue = total,
                totalTransactions = count
            )
        )
    }

    val groupedCanceled = canceledTransactions.groupBy {
        MapBrandPaymentType(it.paymentType, it.brand)
    }

    groupedCanceled.forEach { (_, transactions) ->

        var brand = ""
        var paymentType = -1

        var total = 0
        var count = 0

        // Same per-group folding as the approved loop, but each row is labelled "canceled".
        transactions.forEach {
            total += it.value ?: 0
            count = transactions.size

            brand = it.brand ?: ""
            paymentType = it.paymentType ?: -1
        }

        groups.add(
            ConsolidatedReportTransactionData(
                brand = brand,
                status = "canceled",
                paymentType = paymentType,
                totalValue = total,
                totalTransactions = count
            )
        )
    }

    return groups
}
