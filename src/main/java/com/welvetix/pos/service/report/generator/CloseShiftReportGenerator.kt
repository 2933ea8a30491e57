/*
 * Builds the close-shift report from a list of approved transactions, a list of canceled
 * transactions and one sample transaction that supplies the seller and document fields. The entry
 * function checks its inputs and copies the filter's dates and times into the result as strings.
 * It then passes both lists to three private helpers: one groups transactions by payment type and
 * brand, one totals values and counts per status, and one joins the lists.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ClosedShiftsReportSummary
import com.welvetix.pos.collection.ClosedShiftsReportTransactionData
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.service.report.ReportFilter

internal fun generateCloseShiftReport(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>,
    genericTransaction: TransactionData?,
    issueDate: String,
    serialNumber: String,
    filter: ReportFilter
): ClosedShiftsReportData? {
    // Since && binds tighter than ||, this returns null when both lists are empty or when there is
    // no sample transaction, even if transactions exist.
    if (approvedTransactions.isEmpty() && canceledTransactions.isEmpty() || genericTransaction == null) {
        return null
    }

    // The issue date is paired with the filter's end time, not with the device clock.
    return ClosedShiftsReportData(
        issueDate = "$issueDate ${filter.toTime}",
        sellerName = genericTransaction.sellerName,
        documentType = genericTransaction.documentType,
        document = genericTransaction.document,
        serialNumber = serialNumber,
        fromDate = filter.fromDate.toString(),
        toDate = filter.toDate.toString(),
        fromTime = filter.fromTime.toString(),
        toTime = filter.toTime.toString(),
        transactionData = getClosedShiftReportTransactionData(
            approvedTransactions,
            canceledTransactions
        ),
        summary = getClosedShiftReportSummary(
            approvedTransactions,
            canceledTransactions
        ),
        transactions = getAllTransactions(approvedTransactions, canceledTransactions)
    )
}

/**
 * Returns one row per (payment type, brand) group. Approved groups come first, then canceled
 * groups, each in the order groupBy first meets its key, so a key found in both lists yields two
 * rows.
 */
private fun getClosedShiftReportTransactionData(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): List<ClosedShiftsReportTransactionData> {

    val groups = mutableListOf<ClosedShiftsReportTransactionData>()

    listOf(approvedTransactions, canceledTransactions).forEach { list ->
        // Agrupar por brand e paymentType
        val grouped = list.groupBy {
            MapBrandPaymentType(it.paymentType, it.brand)
        }

        // Para cada grupo de brand e paymentType, resumir as transações
        grouped.forEach { (_, transactions) ->
            var status = ""
            var brand = ""
            var paymentType = -1
            var quantity = 0
            var installments = 0
            var value = 0
            var total = 0
            var saleDate = ""
            var hour = ""

            // sumAmount adds every value in the group, counting null as 0, while the other fields
            // keep whatever the last transaction in the group holds; e.g. values 1000 then 2500
            // give sumAmount 3500 and value 2500.
            transactions.forEach {
                total += it.value ?: 0
                // Set on every pass but always equal to the group size, so a two-item group
                // reports 2.
                quantity = transactions.size

                brand = it.brand ?: ""
                paymentType = it.paymentType ?: -1
                status = it.status ?: ""
                installments = it.installments ?: 0
                value = it.value ?: 0
                saleDate = it.date ?: ""
                hour = it.hour ?: ""
            }

            groups.add(
                ClosedShiftsReportTransactionData(
                    status = status,
                    brand = brand,
                    value = value,
                    paymentType = paymentType,
                    installments = installments,
                    date = saleDate,
                    time = hour,
                    sumAmount = total,
                    transactionsAmount = quantity
                )
            )

        }
    }

    return groups
}

/**
 * Each status is totalled with reduce, counting null values as 0. The isNotEmpty guard is needed
 * because reduce throws on an empty list; an empty list gets a total of 0 instead.
 */
private fun getClosedShiftReportSummary(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): ClosedShiftsReportSummary {

    val canceledValues = canceledTransactions.map { it.value }
    val approvedValues = approvedTransactions.map { it.value }

    // A one-item list returns that item unchanged without running the lambda, so a lone null value
    // leaves the total null; e.g. [null] gives null, while [null, 300] gives 300.
    val canceledReportSummary: Int? = if (canceledValues.isNotEmpty()) {
        canceledValues.reduce { acc, i -> (acc ?: 0) + (i ?: 0) }
    } else {
        0
    }

    val approvedReportSummary: Int? = if (approvedValues.isNotEmpty()) {
        approvedValues.reduce { acc, i -> (acc ?: 0) + (i ?: 0) }
    } else {
        0
    }

    return ClosedShiftsReportSummary(
        totalApproved = approvedReportSummary,
        totalCanceled = canceledReportSummary,
        totalTransactionsApproved = approvedTransactions.size,
        totalTransactionsCanceled = canceledTransactions.size
    )
}

/**
 * Returns a new list holding every approved transaction followed by every canceled one, each in
 * its original order.
 */
private fun getAllTransactions(
    approvedTransactions: List<TransactionData>,
    canceledTransactions: List<TransactionData>
): List<TransactionData> {
    val allTransactions = mutableListOf<TransactionData>()
    allTransactions.addAll(approvedTransactions)
    allTransactions.addAll(canceledTransactions)

    return allTransactions
}
