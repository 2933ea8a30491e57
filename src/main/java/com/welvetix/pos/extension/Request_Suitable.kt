/*
 * Request extensions that pull a required field through that field's GETTER and turn a missing or
 * malformed value into a ZoopException. The serial-number path also checks format; the other four
 * only reject null.
 */
package com.welvetix.pos.extension

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsDataRequestField
import com.welvetix.pos.plugin.public_.requestBuilder.ReportFilterRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.ReceiptTypeRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.service.report.ReportFilter
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

@Throws(ZoopException::class)
fun Request.suitableSerialNumber(): String {
    val serialNumber = SerialNumberRequestField.GETTER.serialNumber(this).orEmpty()
    // Overlong serials fail here with a length message before the regex is run; the regex would
    // also reject them, but only as "invalid serial".
    if (serialNumber.length > 20) {
        throw ZoopException("max serialNumber length is 20")
    }
    // An absent or empty serial comes back as an empty string without validation, so every other
    // serial must be exactly 20 characters.
    return if (serialNumber.isEmpty()) "" else serialNumber.validateSerial()
}

@Throws(ZoopException::class)
private fun String.validateSerial(): String {
    // The lookahead demands exactly 20 characters in total: one to five letters, a hyphen, then
    // alphanumerics, e.g. "abcde-" plus 14 more. IGNORE_CASE also admits an uppercase prefix.
    val regex = Regex("^(?=.{20}\$)[a-z]{1,5}-[a-zA-Z0-9]{1,18}$", RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)
    return matchResult?.value ?: throw ZoopException("invalid serial")
}

@Throws(ZoopException::class)
fun Request.suitableCallback(): CallbackCallable {
    return CallbackRequestField.GETTER.callback(this) ?: throw ZoopException("No callback provided")
}

@Throws(ZoopException::class)
fun Request.suitableReceiptType(): ReceiptType {
    return ReceiptTypeRequestField.GETTER.receiptType(this) ?: throw ZoopException("No reportType provided")
}

@Throws(ZoopException::class)
fun Request.suitableReportFilter(): ReportFilter {
    return ReportFilterRequestField.GETTER.reportFilter(this) ?: throw ZoopException("No reportFilter provided")
}

@Throws(ZoopException::class)
fun Request.suitableClosedShiftsReportData(): ClosedShiftsReportData {
    return ClosedShiftsDataRequestField.GETTER.closedShiftsReportData(this) ?: throw ZoopException("No closedShiftsReportData provided")
}
