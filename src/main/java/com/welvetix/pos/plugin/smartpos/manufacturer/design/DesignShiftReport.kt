/*
 * Builds a closed-shift report and prints it on the terminal printer in three sections. draw runs
 * header, content and footer in that order on one StringBuilder. Each section clears and refills
 * the builder before each printer call, so text from one printed block never carries into the
 * next. Labels and values are joined with "@" before the BaseDrawReports alignment helpers lay
 * them out.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import com.welvetix.pos.collection.ClosedShiftsReportData
import com.welvetix.pos.plugin.smartpos.extension.formatAmount
import com.welvetix.pos.plugin.smartpos.extension.getPaymentType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

/**
 * The same printer is kept here for the direct print calls and also passed to the base class,
 * which handles alignment.
 */
class DesignShiftReport(
    private val closedShiftsReportData: ClosedShiftsReportData,
    private val printer: Printer
) : BaseDrawReports<ClosedShiftsReportData>(printer) {

    /**
     * The builder is local to one draw call, and the section order fixes the order of the
     * printout.
     */
    override fun draw() {
        val stringBuilder = StringBuilder()
        stringBuilder.drawHeader(closedShiftsReportData)
        stringBuilder.drawContent(closedShiftsReportData)
        stringBuilder.drawFooter(closedShiftsReportData)
    }

    override fun StringBuilder.drawHeader(
        data: ClosedShiftsReportData
    ) {
        val issueDate = "EMISSAO:@${data.issueDate}"
        // A null seller name interpolates to the literal text "null".
        val sellerName = "${data.sellerName?.uppercase()}"
        val document = "${data.documentType}:@${data.document}"
        val serialNumber = "POS:@${data.serialNumber}"

        // clear() returns the builder itself, which lets the appends chain; all four header lines
        // go out in one printNormalTitle call.
        clear()
            .append(alignTextLeftAndRight(issueDate, PrintLineStyle.NORMAL)).append("\n")
            .append(sellerName).append("\n")
            .append(alignTextLeftAndRight(document, PrintLineStyle.NORMAL)).append("\n")
            .append(alignTextLeftAndRight(serialNumber, PrintLineStyle.NORMAL)).append("\n")
        printer.printNormalTitle(this)
        printer.printLineBreak()

        // The builder is cleared first, so drawLine receives no leftover header text.
        printer.drawLine(clear())
    }

    override fun StringBuilder.drawContent(
        data: ClosedShiftsReportData
    ) {
        val reportTitleContent = "FECHAMENTO DE TURNO"
        val fromDate = "PERIODO DE:@${data.fromDate + " " + data.fromTime}"
        // The seven leading spaces make "       ATE" ten characters long, the same width as
        // "PERIODO DE", so the two labels line up.
        val toDate = "       ATE:@${data.toDate + " " + data.toTime}"

        clear()
            .append(alignTextCenter(reportTitleContent, PrintLineStyle.SMALL))
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()

        clear()
            .append(alignTextLeftAndRight(fromDate, PrintLineStyle.NORMAL)).append("\n")
            .append(alignTextLeftAndRight(toDate, PrintLineStyle.NORMAL))
        printer.printNormalTitle(this)
        printer.printLineBreak()

        // A null transaction list prints no transaction blocks. Each entry is printed as its own
        // block, followed by a line break.
        data.transactionData?.forEach { transactionData ->
            val valueStatusTransaction = when (transactionData.status?.lowercase()) {
                "approved" -> "Valor aprovado"
                "canceled" -> "Valor cancelado"
                else -> ""
            }

            // The comparison matches only "PIX" or "Pix" exactly. For those, only the payment type
            // is printed; any other brand gets the brand plus the lowercased payment type.
            val paymentBrand = if (
                transactionData.brand == "PIX" || transactionData.brand == "Pix"
            ) {
                "${transactionData.paymentType?.getPaymentType()}"
            } else {
                "${transactionData.brand} ${transactionData.paymentType?.getPaymentType()?.lowercase()}"
            }

            // Status is lowercased before matching, so "APPROVED" also maps to "Valor aprovado".
            // Any other status, or null, gives an empty label, and the amount line then starts
            // with ":@".
            val qtdtransactionsAmount = "QTDE:@${transactionData.transactionsAmount}"
            val sumAmount =
                "$valueStatusTransaction:@${transactionData.sumAmount.toString().formatAmount()}"

            clear()
                .append("\n")
                .append("$paymentBrand").append("\n")
                .append(alignTextLeftAndRight(qtdtransactionsAmount, PrintLineStyle.NORMAL, "-")).append("\n")
                .append(alignTextLeftAndRight(sumAmount, PrintLineStyle.NORMAL, "-"))
            printer.printNormalTitle(this)
            printer.printLineBreak()
        }
    }

    override fun StringBuilder.drawFooter(
        data: ClosedShiftsReportData
    ) {
        // summary is read without a null check, unlike transactionData above.
        val totalShifts = data.summary
        val titleSummaryOperations = "RESUMO DAS OPERACOES"
        val totalTransactionsApproved = "QTDE:@${totalShifts.totalTransactionsApproved}"
        val totalApproved = "TOTAL APROVADO:@${totalShifts.totalApproved.toString().formatAmount()}"
        val totalTransactionsCanceled = "QTDE:@${totalShifts.totalTransactionsCanceled}"
        val totalCanceled = "TOTAL CANCELADO:@${totalShifts.totalCanceled.toString().formatAmount()}"

        // The summary totals use SMALL style and are printed bold, unlike the NORMAL per-brand
        // lines.
        clear().append("\n")
            .append(alignTextCenter(titleSummaryOperations, PrintLineStyle.SMALL)).append("\n")
            .append(alignTextLeftAndRight(totalTransactionsApproved, PrintLineStyle.SMALL, "-")).append("\n")
            .append(alignTextLeftAndRight(totalApproved, PrintLineStyle.SMALL, "-")).append("\n")
            .append(alignTextLeftAndRight(totalTransactionsCanceled, PrintLineStyle.SMALL, "-")).append("\n")
            .append(alignTextLeftAndRight(totalCanceled, PrintLineStyle.SMALL, "-")).append("\n")
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()

        printer.drawLine(clear())

        val detailsSales = "Para mais detalhes das vendas,"
        val accessDashboard = "acesse o Dashboard"

        // The closing note is centered line by line and printed after the final separator.
        clear()
            .append(alignTextCenter(detailsSales, PrintLineStyle.NORMAL)).append("\n")
            .append(alignTextCenter(accessDashboard, PrintLineStyle.NORMAL))
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }
}
