/*
 * Checks that the detailed and consolidated report designs lay out their lines correctly, using a
 * printer that records text instead of printing it. PaperPrinter gathers every title, string,
 * break and rule call into one buffer and reports widths of 32 or 24 characters. Each test builds
 * report data, calls draw(), then asserts that whole lines appear in the buffer once it is split
 * on newlines. The default locale is switched to US before each test and put back after it, so
 * amounts print as "$30.00".
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import android.graphics.Bitmap
import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.collection.ConsolidatedReportSummary
import com.welvetix.pos.collection.ConsolidatedReportTransactionData
import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.DetailedReportTransactionData
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ReportLayoutTest {

    /** Paper of 32 characters (24 in the small style) that keeps what is printed on it. */
    private class PaperPrinter : Printer() {
        /**
         * Every text-producing call appends here. A line only matches an assertion if it equals
         * the expected string exactly, fill characters included.
         */
        val paper = StringBuilder()
        override val status = Status.SUCCESS
        override fun init() {}
        /**
         * print, cutPaper and printBitmap do nothing, so only text sent through the title, string,
         * break and rule calls reaches the paper.
         */
        override fun print(printData: PrintData, receiptType: ReceiptType) {}
        override fun cutPaper(mode: Int) {}
        override fun printLineBreak() { paper.append('\n') }
        /**
         * The builder passed in is ignored. A rule is always 32 '=' characters, the normal width.
         */
        override fun drawLine(stringBuilder: StringBuilder) { paper.append("=".repeat(32)).append('\n') }
        override fun printBoldLargeTitle(stringBuilder: StringBuilder) { paper.append(stringBuilder) }
        override fun printBoldSmallTitle(stringBuilder: StringBuilder) { paper.append(stringBuilder) }
        override fun printNormalTitle(stringBuilder: StringBuilder) { paper.append(stringBuilder) }
        override fun printStr(str: String?, charset: String?) { paper.append(str) }
        override fun printBitmap(bitmap: Bitmap?) {}
        /**
         * The expected lines follow these widths. "TOTAL APROVADO:" (15) plus "$30.00" (6) leaves
         * 3 dashes to fill the small width of 24. "Data:" (5) plus "2024-02-01" (10) leaves 17
         * dashes for 32.
         */
        override fun getLineMaxLength(lineStyle: PrintLineStyle) = if (lineStyle == PrintLineStyle.SMALL) 24 else 32
        fun lines() = paper.toString().split('\n')
    }

    private val defaultLocale = Locale.getDefault()

    /**
     * Under the US locale the stored amount 3000 comes out as "$30.00", which the expected lines
     * depend on.
     */
    @Before
    fun useUsCurrency() = Locale.setDefault(Locale.US)

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * Each expected string must equal one whole printed line. On failure the message shows the
     * whole paper.
     */
    private fun assertPrinted(printer: PaperPrinter, vararg expected: String) =
        expected.forEach { line -> assertTrue("missing [$line] in\n${printer.paper}", line in printer.lines()) }

    @Test
    fun detailedReportListsEachTransactionAndTotalsFilledToLineWidth() {
        val printer = PaperPrinter()
        // One approved row of 3000 and one canceled row of 1000. The expected output shows them as
        // "CREDITO PARCELADO 3X" and "DEBITO" under their brands.
        val data = DetailedReportData(
            issueDate = "01/02/2024 10:00", sellerName = "Loja", documentType = "CNPJ", document = "123",
            serialNumber = "abcd-1", fromDate = "01/02/2024", toDate = "01/02/2024", fromTime = "00:00",
            toTime = "23:59", totalApproved = 3000, totalCanceled = 1000,
            approvedTransactions = listOf(DetailedReportTransactionData(2, 3, 3000, "2024-02-01", "09:30", "VISA", null)),
            canceledTransactions = listOf(DetailedReportTransactionData(1, null, 1000, "2024-02-01", "09:45", "ELO", null))
        )

        DesignDetailReport(data, printer).draw()

        // The issue line is filled with spaces, not dashes: "EMISSAO:" (8) plus the 16-character
        // date leaves 8 spaces for 32. The seller name comes out upper-cased as "LOJA".
        assertPrinted(
            printer,
            "EMISSAO:        01/02/2024 10:00",
            "LOJA",
            "  RELATORIO DETALHADO  ",
            "VISA",
            "Data:-----------------2024-02-01",
            "CREDITO PARCELADO 3X:-----\$30.00",
            "TOTAL APROVADO:---\$30.00",
            "DEBITO:-------------------\$10.00",
            "TOTAL CANCELADO:--\$10.00"
        )
    }

    @Test
    fun consolidatedReportGroupsByBrandAndSummarisesOperations() {
        val printer = PaperPrinter()
        // The summary gives the totals for "RESUMO DAS OPERACOES". Each brand row gives a count
        // and an amount per status, which shows up under its brand heading.
        val data = ConsolidatedReportData(
            issueDate = "01/02/2024 10:00", sellerName = "Loja", documentType = "CNPJ", document = "123",
            serialNumber = "abcd-1", fromDate = "01/02/2024", toDate = "01/02/2024", fromTime = "00:00",
            toTime = "23:59",
            transactionData = listOf(
                ConsolidatedReportTransactionData("VISA", "approved", 0, 5000, 2),
                ConsolidatedReportTransactionData("ELO", "canceled", 1, 1000, 1)
            ),
            summary = ConsolidatedReportSummary(5000, 1000, 2, 1)
        )

        DesignConsolidateReport(data, printer).draw()

        // The VISA row counted 2 is printed as "QTDE:" filled to 32 before its 2. Its 5000 appears
        // as "$50.00" on the "Aprovado:" line.
        assertPrinted(
            printer,
            " RELATORIO CONSOLIDADO ",
            "CREDITO A VISTA",
            "QTDE:--------------------------2",
            "Aprovado:-----------------\$50.00",
            "Cancelado:----------------\$10.00",
            "  RESUMO DAS OPERACOES  ",
            "TOTAL APROVADO:---\$50.00",
            "TOTAL CANCELADO:--\$10.00"
        )
    }

    @Test
    fun lineTooLongForTheWidthIsSplitOntoTwoLines() {
        val printer = PaperPrinter()
        // The document "12345678000199-0001-extra-long" is 30 characters, so "CNPJ:" plus the
        // document would need 35, more than the 32 available. Empty dates and null transaction
        // lists are passed as well.
        val data = DetailedReportData(
            "01/02/2024 10:00", "Loja", "CNPJ", "12345678000199-0001-extra-long", "abcd-1", "", "", "", "",
            0, 0, null, null
        )

        DesignDetailReport(data, printer).draw()

        // Too long for one line, the label and the value are each printed on their own line.
        assertPrinted(printer, "CNPJ:", "12345678000199-0001-extra-long")
    }
}
