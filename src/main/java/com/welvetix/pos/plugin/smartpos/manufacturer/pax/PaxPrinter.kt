/*
 * Drives the PAX terminal printer through the NeptuneLite DAL to print receipts and reports.
 * `print` resets the printer with `init()` and picks a layout by receipt type. The layout class or
 * report designer then calls back into this class's text, bitmap and line-break methods to queue
 * content. `setupPrinter` applies spacing, indent and gray level, feeds paper and calls `start()`.
 * Most device calls go through `catchException`, which logs a `PrinterDevException` and carries on
 * rather than aborting the receipt.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import android.graphics.Bitmap
import com.pax.dal.IPrinter
import com.pax.dal.entity.EFontTypeAscii
import com.pax.dal.entity.EFontTypeExtCode
import com.pax.dal.exceptions.PrinterDevException
import com.pax.neptunelite.api.NeptuneLiteUser
import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData
import com.welvetix.pos.plugin.smartpos.manufacturer.design.DesignConsolidateReport
import com.welvetix.pos.plugin.smartpos.manufacturer.design.DesignDetailReport
import com.welvetix.pos.plugin.smartpos.manufacturer.design.DesignShiftReport
import com.welvetix.pos.plugin.smartpos.manufacturer.design.DesignUnsuccessfulTransactionsReport
import com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel.PaxModel
import com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel.PaxModelReceipt
import com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel.PaxModelReceiptFactory
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.utils.ImageBase64
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService

internal class PaxPrinter(
    private val platformService: PlatformService,
    private val logService: LogService
) : Printer() {

    /**
     * Set only inside the `runOnAndroid` callback in `init`; if that callback never runs, any use
     * of this property throws `UninitializedPropertyAccessException`.
     */
    private lateinit var printer: IPrinter
    private lateinit var paxModelReceipt: PaxModelReceipt

    init {
        platformService.runOnAndroid { context ->
            logService.log("SmartPOS", "initializing printer")
            printer = NeptuneLiteUser.getInstance().getDal(context).printer
            // The receipt layout is chosen once per instance from the device model name, so every
            // transaction receipt from this printer uses the same model-specific design.
            paxModelReceipt =
                PaxModelReceiptFactory.create(PaxModel.fromModelName(platformService.device.model))
        }
    }

    override fun print(printData: PrintData, receiptType: ReceiptType) =
        designReceipt(printData, receiptType)

    override val status: Status get() {
        // Resets the printer before reading its status. A `PrinterDevException` from that reset is
        // only logged, so the status is still read afterwards.
        init()
        // Raw PAX printer status codes
        return when (printer.status) {
            0 -> Status.SUCCESS
            1 -> Status.BUSY
            2 -> Status.OUT_OF_PAPER
            3 -> Status.INVALID_DATA
            8 -> Status.OVERHEAT
            9 -> Status.LOW_VOLTAGE
            else -> Status.ERROR
        }
    }

    /**
     * Catches only `PrinterDevException`; any other exception from the block still reaches the
     * caller. On failure the error message is logged and the call returns `Unit` as if it had
     * succeeded.
     */
    private inline fun catchException(block: () -> Unit) =
        try {
            block()
        } catch (exception: PrinterDevException) {
            logService.log("SmartPOS", exception.message.toString())
        }

    override fun init() =
        catchException { printer.init() }

    private fun setFont(asciiFontType: EFontTypeAscii, cFontType: EFontTypeExtCode) =
        catchException { printer.fontSet(asciiFontType, cFontType) }

    private fun spaceSet(wordSpace: Byte, lineSpace: Byte) =
        catchException { printer.spaceSet(wordSpace, lineSpace) }

    override fun printStr(str: String?, charset: String?) =
        catchException { printer.printStr(str, charset) }

    private fun step(line: Int) =
        catchException { printer.step(line) }

    override fun printBitmap(bitmap: Bitmap?) =
        catchException { printer.printBitmap(bitmap) }

    /**
     * Unlike the other device calls, this one is not wrapped in `catchException`, so a
     * `PrinterDevException` from `start` propagates out of `print`.
     */
    private fun start() = printer.start()

    private fun leftIndents(indent: Short) =
        catchException { printer.leftIndent(indent) }

    /**
     * Returns -1 when the device throws `PrinterDevException`, so callers must treat negative
     * values as "unknown" rather than as a line count.
     */
    fun getDotLine(): Int =
        try {
            printer.dotLine
        } catch (exception: PrinterDevException) {
            logService.log("SmartPOS", exception.message.toString())
            -1
        }

    private fun setGray(value: Int) =
        catchException { printer.setGray(value) }

    private fun setDoubleWidth(ascDoubleWidth: Boolean, localDoubleWidth: Boolean) =
        catchException { printer.doubleWidth(ascDoubleWidth, localDoubleWidth) }

    private fun setDoubleHeight(ascDoubleHeight: Boolean, localDoubleHeight: Boolean) =
        catchException { printer.doubleHeight(ascDoubleHeight, localDoubleHeight) }

    private fun setInvert(isInvert: Boolean) =
        catchException { printer.invert(isInvert) }

    override fun cutPaper(mode: Int) =
        catchException { printer.cutPaper(mode) }

    private fun designReceipt(printData: PrintData, receiptType: ReceiptType) {
        // Each print begins from a freshly initialised printer, so fonts or other settings left by
        // an earlier job do not carry over into this layout.
        init()

        when (receiptType) {
            ReceiptType.ESTABLISHMENT,
            ReceiptType.CUSTOMER,
            ReceiptType.REPRINT_ESTABLISHMENT,
            ReceiptType.REPRINT_CUSTOMER ->
                printData.transactionData?.run {
                    // Only the exact lowercase status "canceled" selects the void layout; any
                    // other value, including null, prints a sale receipt.
                    if (status == "canceled") {
                        paxModelReceipt.designVoidReceipt(
                            this@PaxPrinter,
                            receiptType,
                            this
                        )
                    } else {
                        paxModelReceipt.designSaleReceipt(
                            this@PaxPrinter,
                            receiptType,
                            this
                        )
                    }
                }
            ReceiptType.DETAILED_REPORT -> printData.detailedReportData?.run {
                designDetailedReport(
                    this
                )
            }
            ReceiptType.CONSOLIDATED_REPORT -> printData.consolidatedReportData?.run {
                designConsolidatedReport(
                    this
                )
            }
            ReceiptType.SHIFT_REPORT -> printData.closedShiftsReportData?.run {
                designShiftReport(
                    this
                )
            }
            ReceiptType.UNSUCCESSFUL_TRANSACTION_REPORT -> printData.unsuccessfulTransactionsReportData?.run {
                designUnsuccessfulTransactionsReport(
                    this
                )
            }
            else -> {
            }
        }
        // Must come after the design step: the layout is queued first, then spacing, indent and
        // gray are set, the paper is stepped 100 and `start` is called.
        setupPrinter()
    }

    private fun designShiftReport(report: ClosedShiftsReportData) {
        DesignShiftReport(report, this).draw()
    }

    private fun designConsolidatedReport(report: ConsolidatedReportData) {
        DesignConsolidateReport(report, this).draw()
    }

    private fun designDetailedReport(report: DetailedReportData) {
        DesignDetailReport(report, this).draw()
    }

    private fun designUnsuccessfulTransactionsReport(report: UnsuccessfulTransactionsReportData) {
        DesignUnsuccessfulTransactionsReport(report, this).draw()
    }

    private fun setupPrinter() {
        spaceSet(0, 0)
        leftIndents(30)
        setGray(4)
        step(100)
        start()
    }


    /**
     * Any exception here, not only `PrinterDevException`, is caught and its stack trace printed,
     * so a failing separator never interrupts the rest of the receipt.
     */
    override fun drawLine(stringBuilder: StringBuilder) {
        try {
            printBitmap(ImageBase64.getImageBase64())
            stringBuilder.clear()
            setFont(EFontTypeAscii.FONT_8_16, EFontTypeExtCode.FONT_16_16)
            printStr(stringBuilder.toString(), null)
            printLineBreak()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The 12x48 ASCII font is twice as tall as the 12x24 font used by `printBoldSmallTitle`; both
     * use the 24x24 extended-code font.
     */
    override fun printBoldLargeTitle(stringBuilder: StringBuilder) {
        setFont(EFontTypeAscii.FONT_12_48, EFontTypeExtCode.FONT_24_24)
        printStr(stringBuilder.toString(), null)
    }

    override fun printBoldSmallTitle(stringBuilder: StringBuilder) {
        setFont(EFontTypeAscii.FONT_12_24, EFontTypeExtCode.FONT_24_24)
        printStr(stringBuilder.toString(), null)
    }

    override fun printLineBreak() {
        printStr("\n", null)
    }

    override fun printNormalTitle(stringBuilder: StringBuilder) {
        setFont(EFontTypeAscii.FONT_8_16, EFontTypeExtCode.FONT_16_16)
        printStr(stringBuilder.toString(), null)
    }

    /**
     * Character widths per line for layout code: `NORMAL` gives 48 and `SMALL` gives 32. Any other
     * style gives 0, which leaves no room for text.
     */
    override fun getLineMaxLength(lineStyle: PrintLineStyle):Int {
        return when (lineStyle) {
            PrintLineStyle.NORMAL -> 48
            PrintLineStyle.SMALL -> 32
            else -> 0
        }
    }
}
