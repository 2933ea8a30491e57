/*
 * Turns an SDK report response into a JSON string and hands it to the plugin. The type string
 * given at construction selects which part of reportData is read (detailed, consolidated or
 * closed-shift data), and each is copied field by field under snake_case keys. An unrecognised
 * type leaves the object empty. Successful reports go out as PRINT_REPORT_SUCCESS with the type
 * and the JSON text, and failures as PRINT_REPORT_FAILED with a user-facing message, both tagged
 * with the method captured when the callback was created.
 */
package br.tec.hubmais.pluginzoopa910

import com.welvetix.pos.plugin.public_.requestBuilder.ReportResponse
import com.welvetix.pos.type.Callback

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PrintReportCallback(
    private val type: String,
    private val plugin: Pluginzoopa910Plugin
) : Callback<ReportResponse>() {
    // The method called when this callback was made: later calls change lastMethod.
    private val method = Pluginzoopa910Plugin.lastMethod

    override fun onSuccess(data: ReportResponse) {
        // Filled by at most one branch below and sent at the end whenever onSuccess completes; an
        // unrecognised type sends the text {}.
        val reportData = JSONObject()
        if (type == "detailed_report") {
            // If a put throws JSONException, for example on a NaN or infinite double, the rest of
            // the branch is skipped and the keys already written are still sent.
            try {
                val myReportData = data.reportData.detailedReportData
                // org.json's put removes the key when the value is null, so a missing
                // detailedReportData or field leaves the key out of the JSON rather than writing
                // null.
                reportData.put("from_date", myReportData?.fromDate)
                reportData.put("from_time", myReportData?.fromTime)
                reportData.put("to_date", myReportData?.toDate)
                reportData.put("to_time", myReportData?.toTime)
                reportData.put("issue_date", myReportData?.issueDate)
                reportData.put("document", myReportData?.document)
                reportData.put("document_type", myReportData?.documentType)
                reportData.put("seller_name", myReportData?.sellerName)
                reportData.put("serial_number", myReportData?.serialNumber)
                reportData.put("total_approved", myReportData?.totalApproved)
                reportData.put("total_canceled", myReportData?.totalCanceled)
                // Both arrays are added before the loops, so the keys exist even without detailed
                // data, and the loops append to them in place through getJSONArray.
                reportData.put("approved_transactions", JSONArray())
                reportData.put("canceled_transactions", JSONArray())

                if (myReportData != null) {
                    // The !! requires approvedTransactions, and below canceledTransactions, to be
                    // non-null whenever detailedReportData exists. A null list raises
                    // NullPointerException, which the JSONException catch does not take, so no
                    // response is sent.
                    for (transaction in myReportData.approvedTransactions!!) {
                        val transactionData = JSONObject()
                        transactionData.put("date", transaction.date)
                        transactionData.put("time", transaction.time)
                        transactionData.put("amount", transaction.amount)
                        transactionData.put("brand", transaction.brand)
                        transactionData.put("payment_type", transaction.paymentType)
                        transactionData.put("installments", transaction.installments)
                        reportData.getJSONArray("approved_transactions").put(transactionData)
                    }

                    // Canceled entries are written with the same six keys as approved ones.
                    for (transaction in myReportData.canceledTransactions!!) {
                        val transactionData = JSONObject()
                        transactionData.put("date", transaction.date)
                        transactionData.put("time", transaction.time)
                        transactionData.put("amount", transaction.amount)
                        transactionData.put("brand", transaction.brand)
                        transactionData.put("payment_type", transaction.paymentType)
                        transactionData.put("installments", transaction.installments)
                        reportData.getJSONArray("canceled_transactions").put(transactionData)
                    }
                }
            } catch (ignored: JSONException) {
            }
        } else if (type == "consolidated_report") {
            try {
                // Unlike the detailed report, totals here sit in a nested summary object rather
                // than as top-level total_approved and total_canceled.
                val myReportData = data.reportData.consolidatedReportData
                reportData.put("from_date", myReportData?.fromDate)
                reportData.put("from_time", myReportData?.fromTime)
                reportData.put("to_date", myReportData?.toDate)
                reportData.put("to_time", myReportData?.toTime)
                reportData.put("issue_date", myReportData?.issueDate)
                reportData.put("document", myReportData?.document)
                reportData.put("document_type", myReportData?.documentType)
                reportData.put("seller_name", myReportData?.sellerName)
                reportData.put("serial_number", myReportData?.serialNumber)
                // The summary key is written only when a summary exists, so consumers must handle
                // its absence; transactions below, by contrast, is always added.
                if (myReportData?.summary != null) {
                    val summary = JSONObject()
                    summary.put("total_approved", myReportData?.summary?.totalApproved)
                    summary.put("total_canceled", myReportData?.summary?.totalCanceled)
                    summary.put(
                        "total_transactions_approved",
                        myReportData?.summary?.totalTransactionsApproved
                    )
                    summary.put(
                        "total_transactions_canceled",
                        myReportData?.summary?.totalTransactionsCanceled
                    )
                    reportData.put("summary", summary)
                }

                reportData.put("transactions", JSONArray())
                if (myReportData != null) {
                    // Each entry carries status, brand, payment type, total_value and
                    // total_transactions, with no date or time. As above, a null transactionData
                    // list alongside non-null report data raises NullPointerException.
                    for (transaction in myReportData.transactionData!!) {
                        val transactionData = JSONObject()
                        transactionData.put("status", transaction.status)
                        transactionData.put("brand", transaction.brand)
                        transactionData.put("total_value", transaction.totalValue)
                        transactionData.put("payment_type", transaction.paymentType)
                        transactionData.put("total_transactions", transaction.totalTransactions)
                        reportData.getJSONArray("transactions").put(transactionData)
                    }
                }
            } catch (ignored: JSONException) {
            }
        } else if (type == "shift_report") {
            try {
                // Closed-shift data has the same header and summary layout as the consolidated
                // branch, but its entries hold date, time, installments, sum_amount,
                // transactions_amount and value in place of total_value and total_transactions.
                val myReportData = data.reportData.closedShiftsReportData
                reportData.put("from_date", myReportData?.fromDate)
                reportData.put("from_time", myReportData?.fromTime)
                reportData.put("to_date", myReportData?.toDate)
                reportData.put("to_time", myReportData?.toTime)
                reportData.put("issue_date", myReportData?.issueDate)
                reportData.put("document", myReportData?.document)
                reportData.put("document_type", myReportData?.documentType)
                reportData.put("seller_name", myReportData?.sellerName)
                reportData.put("serial_number", myReportData?.serialNumber)
                if (myReportData?.summary != null) {
                    val summary = JSONObject()
                    summary.put("total_approved", myReportData?.summary?.totalApproved)
                    summary.put("total_canceled", myReportData?.summary?.totalCanceled)
                    summary.put(
                        "total_transactions_approved",
                        myReportData?.summary?.totalTransactionsApproved
                    )
                    summary.put(
                        "total_transactions_canceled",
                        myReportData?.summary?.totalTransactionsCanceled
                    )
                    reportData.put("summary", summary)
                }

                reportData.put("transactions", JSONArray())
                if (myReportData != null) {
                    for (transaction in myReportData.transactionData!!) {
                        val transactionData = JSONObject()
                        transactionData.put("date", transaction.date)
                        transactionData.put("time", transaction.time)
                        transactionData.put("status", transaction.status)
                        transactionData.put("brand", transaction.brand)
                        transactionData.put("installments", transaction.installments)
                        transactionData.put("payment_type", transaction.paymentType)
                        transactionData.put("sum_amount", transaction.sumAmount)
                        transactionData.put("transactions_amount", transaction.transactionsAmount)
                        transactionData.put("value", transaction.value)
                        reportData.getJSONArray("transactions").put(transactionData)
                    }
                }
            } catch (ignored: JSONException) {
            }
        }

        // The report type goes in the message slot and the JSON text in the detail slot, so a
        // receiver can tell which of the three layouts to parse. This also runs after a swallowed
        // JSONException.
        plugin.sendMessageResponse(method, "PRINT_REPORT_SUCCESS", type, reportData.toString(), true)
    }

    override fun onFail(exception: Throwable) {
        var message = exception.message ?: ""

        // An empty or missing SDK message and "No shift found" are replaced with Portuguese
        // user-facing texts. Every other message is passed through unchanged.
        if (message.isEmpty()) {
            message = "Ocorreu um erro ao solicitar o relatório."
        }
        // The match is exact and case-sensitive, so a variant such as "No shift found." passes
        // through unchanged.
        if (message == "No shift found") {
            message = "Não há dados para o relatório."
        }

        // Uses the four-argument form of sendMessageResponse, with no detail text after the
        // message.
        plugin.sendMessageResponse(method, "PRINT_REPORT_FAILED", message, false)
    }
}
