/*
 * Queries and updates transaction rows for reports. The two period lookups turn a ReportFilter
 * into string bounds: the database form of each date, a space, then the HH:mm time. They pass
 * these bounds with the terminal to the statement layer. cancelTransactionOnDb asks the statement
 * layer to cancel a transaction and, when that fails, inserts the given transaction as a new row
 * instead.
 */
package com.welvetix.pos.service.report

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.entity.UnsuccessfulTransactionEntity
import com.welvetix.pos.service.datastore.Database

fun getTransactionsInPeriodByStatus(
    database: Database,
    filter: ReportFilter,
    terminal: String,
    status: String
): List<TransactionData> {
    // Requires filter.fromDate and filter.toDate; a null date throws NullPointerException. With
    // the default times, the bounds end in " 00:00" and " 23:59".
    val fromDate = filter.fromDate!!.toString().formatDateToDb() + " " + filter.fromTime
    val toDate = filter.toDate!!.toString().formatDateToDb() + " " + filter.toTime
    return database.statement.retrieveTransactionsByStatus(fromDate, toDate, status, terminal)
}

fun getUnsuccessfulTransactionsInPeriod(
    database: Database,
    filter: ReportFilter,
    terminal: String
): List<UnsuccessfulTransactionEntity> {
    // Builds the bounds the same way as getTransactionsInPeriodByStatus and has the same non-null
    // date requirement, but with no status condition.
    val fromDate = filter.fromDate!!.toString().formatDateToDb() + " " + filter.fromTime
    val toDate = filter.toDate!!.toString().formatDateToDb() + " " + filter.toTime
    return database.statement.retrieveUnsuccessfulTransactions(fromDate, toDate, terminal)
}

fun cancelTransactionOnDb(
    database: Database,
    transactionData: TransactionData,
    terminal: String
): CancelledTransaction? {
    val cancelResult = database.statement.cancelTransactionOnDb(transactionData)

    // Success returns the transaction data reported back by the cancel call, not the argument.
    return if (cancelResult.result) {
        CancelledTransaction(
            true,
            cancelResult.transactionData
        )
    } else {
        // The failure path copies the argument's fields, replaces serialNumber with terminal and
        // leaves the cancel date and hour null.
        val entity = TransactionEntity(
            value = transactionData.value,
            paymentType = transactionData.paymentType,
            installments = transactionData.installments,
            documentType = transactionData.documentType,
            brand = transactionData.brand,
            acquiring = transactionData.acquiring,
            pan = transactionData.pan,
            auto = transactionData.autoCode,
            address = transactionData.address,
            document = transactionData.document,
            nsu = transactionData.nsu,
            sellerName = transactionData.sellerName,
            date = transactionData.date,
            hour = transactionData.hour,
            cv = transactionData.cv,
            arqc = transactionData.arqc,
            aid = transactionData.aid,
            status = transactionData.status,
            customerReceipt = transactionData.customerReceipt,
            sellerReceipt = transactionData.sellerReceipt,
            approvalMessage = transactionData.approvalMessage,
            aidLabel = transactionData.aidLabel,
            transactionId = transactionData.transactionId,
            serialNumber = terminal,
            canceledDate = null,
            canceledHour = null,
            receiptId = transactionData.receiptId,
            pixId = transactionData.pixId,
            cardFingerprint = transactionData.cardFingerprint
        )

        database.statement.insertTransaction(entity)

        // Callers get null whenever the cancel did not succeed, even though a row was inserted.
        null
    }

}
