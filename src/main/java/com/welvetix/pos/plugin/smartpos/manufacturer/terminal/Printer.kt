/*
 * Abstract printer contract that each terminal manufacturer implements and exposes through
 * TerminalManufacturer.printer. A single print call takes a PrintData bundle plus a ReceiptType,
 * so one entry point serves transactions and every report kind. The title and drawLine helpers
 * take a StringBuilder instead of returning text. Status lists seven outcomes, and implementations
 * report the printer's condition through status.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.terminal

import android.graphics.Bitmap
import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData

abstract class Printer {

    abstract val status: Status

    enum class Status {
        SUCCESS,
        BUSY,
        OUT_OF_PAPER,
        INVALID_DATA,
        OVERHEAT,
        LOW_VOLTAGE,
        ERROR
    }

    abstract fun init()

    abstract fun print(printData: PrintData, receiptType: ReceiptType)

    abstract fun cutPaper(mode: Int)

    abstract fun printLineBreak()

    abstract fun drawLine(stringBuilder: StringBuilder)

    abstract fun printBoldLargeTitle(stringBuilder: StringBuilder)

    abstract fun printBoldSmallTitle(stringBuilder: StringBuilder)

    abstract fun printNormalTitle(stringBuilder: StringBuilder)

    /**
     * Both the text and the charset are nullable, so implementations choose how to handle a
     * missing value.
     */
    abstract fun printStr(str: String?, charset: String?)

    abstract fun printBitmap(bitmap: Bitmap?)

    /**
     * The width depends on the style, so callers should ask for each style rather than reuse one
     * value.
     */
    abstract fun getLineMaxLength(lineStyle: PrintLineStyle): Int

    /**
     * Every field defaults to null, so callers fill only what applies. Nothing here checks that
     * exactly one field is set.
     */
    data class PrintData(
        val transactionData: TransactionData? = null,
        val consolidatedReportData: ConsolidatedReportData? = null,
        val detailedReportData: DetailedReportData? = null,
        val closedShiftsReportData: ClosedShiftsReportData? = null,
        val unsuccessfulTransactionsReportData: UnsuccessfulTransactionsReportData? = null,
    )

    /**
     * Width and height have no defaults and must be given. Offset defaults to 0 and filter to
     * false. Because this is a data class holding a ByteArray, equals and hashCode compare the
     * array by reference, not by content.
     */
    data class BitmapData(
        val bitmapArray: ByteArray,
        val offset: Int = 0,
        val width: Int,
        val height: Int,
        val filter: Boolean = false
    )
}
