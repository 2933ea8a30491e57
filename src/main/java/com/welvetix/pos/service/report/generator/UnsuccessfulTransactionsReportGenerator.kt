/*
 * Turns stored transaction records into data for a report of unsuccessful transactions. Seller
 * fields come from one generic transaction, and the date and time range comes from the filter.
 * Records are split by their exact status text, each group is totalled and mapped to report rows,
 * and records with any other status appear in neither list.
 */
package com.welvetix.pos.service.report.generator

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.collection.UnsuccessfulTransactionData
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.service.report.formatDateFromDb
import com.welvetix.pos.service.report.formatTime
import com.welvetix.pos.type.Option
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

fun generateUnsuccessfulTransactionsReport(
    transactions: List<UnsuccessfulTransactionEntity>,
    genericTransaction: TransactionData?,
    filter: ReportFilter,
    formattedToday: String,
    serialNumber: String
): UnsuccessfulTransactionsReportData? {
    // Returns null instead of an empty report when there are no records or no transaction to take
    // the seller fields from.
    if (transactions.isEmpty() || genericTransaction == null) return null

    // The issue time comes from the device clock in its own time zone, while the date part is the
    // caller's formatted string.
    val time = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    val failed = transactions.filter { it.status == "failed" }
    val aborted = transactions.filter { it.status == "aborted" }

    return UnsuccessfulTransactionsReportData(
        issueDate = "$formattedToday ${time.formatTime()}",
        sellerName = genericTransaction.sellerName,
        documentType = genericTransaction.documentType,
        document = genericTransaction.document,
        serialNumber = serialNumber,
        fromDate = filter.fromDate?.toString()?.formatDateFromDb(),
        toDate = filter.toDate?.toString()?.formatDateFromDb(),
        fromTime = filter.fromTime.toString(),
        toTime = filter.toTime.toString(),
        totalFailed = failed.getTotalAmount(),
        totalAborted = aborted.getTotalAmount(),
        failedTransactions = failed.toUnsuccessfulTransactionData(),
        abortedTransactions = aborted.toUnsuccessfulTransactionData()
    )
}

/**
 * Maps each record to a report row and fills missing fields: amount 0, the UNKNOWN option code,
 * one installment, and empty text for the rest.
 */
private fun List<UnsuccessfulTransactionEntity>.toUnsuccessfulTransactionData() =
    this.map {
        UnsuccessfulTransactionData(
            amount = it.value ?: 0,
            paymentType = it.paymentType ?: Option.UNKNOWN.code,
            installments = it.installments ?: 1,
            date = it.date ?: "",
            hour = it.hour ?: "",
            status = it.status ?: "",
            cause = it.cause ?: "",
            serialNumber = it.serialNumber ?: ""
        )
    }


/**
 * A null list and null values both count as 0, so values [100, null, 250] give 350.
 */
fun List<UnsuccessfulTransactionEntity>?.getTotalAmount(): Int =
    this?.sumOf { it.value ?: 0 } ?: 0
