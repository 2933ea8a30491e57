/*
 * Prints a consolidated sales report on the terminal printer in three stages. The header shows the
 * issue date, seller, document and POS serial. The content shows the period and one block per
 * transaction group, and the footer shows the summary totals. draw runs the stages in order on one
 * StringBuilder, which each stage clears first, so no text carries between stages. Each block is
 * printed as soon as it is built, followed by a line break.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import com.welvetix.pos.collection.ConsolidatedReportData
import com.welvetix.pos.plugin.smartpos.extension.formatAmount
import com.welvetix.pos.plugin.smartpos.extension.getPaymentType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

class DesignConsolidateReport(
    private val consolidatedReportData: ConsolidatedReportData,
    private val printer: Printer
) : BaseDrawReports<ConsolidatedReportData>(printer) {

    override fun draw() {

        val builder = StringBuilder()

        builder.drawHeader(consolidatedReportData)
        builder.drawContent(consolidatedReportData)
        builder.drawFooter(consolidatedReportData)
    }

    override fun StringBuilder.drawHeader(data: ConsolidatedReportData) {
        val builder = this

        // Align rows
        val issueDate = String.format("${Constraints.TITLE_EMISSION}:@%s", data.issueDate)
        val sellerName = data.sellerName?.uppercase()
        // A null seller name is formatted into the text null rather than skipped.
        val sellerNameFormat = String.format("%s", sellerName)
        val document = String.format("%s:@%s", data.documentType, data.document)
        val serialNumberFormat = String.format("${Constraints.POS}:@%s", data.serialNumber)

        builder.clear()
        builder.append(alignTextLeftAndRight(issueDate, PrintLineStyle.NORMAL)).append('\n')
        builder.append(sellerNameFormat).append('\n')
        builder.append(alignTextLeftAndRight(document, PrintLineStyle.NORMAL)).append('\n')
        builder.append(alignTextLeftAndRight(serialNumberFormat, PrintLineStyle.NORMAL)).append('\n')

        printer.printNormalTitle(builder)

        printer.printLineBreak()

        // clear returns the same builder, so drawLine receives an empty buffer after the header
        // has been printed.
        printer.drawLine(builder.clear())
    }

    override fun StringBuilder.drawContent(data: ConsolidatedReportData) {
        val builder = this
        val titleReport = String.format("%s", Constraints.TITLE_CONSOLIDATE_REPORT)
        val fromDate = String.format("${Constraints.PERIOD_OF}:@%s", data.fromDate + " " + data.fromTime)
        // The seven leading spaces make this label ten characters wide, the same as "PERIODO DE",
        // so the two colons fall in the same column.
        val toDate = String.format("       ${Constraints.UNTIL}:@%s", data.toDate + " " + data.toTime)

        builder.clear()
        // This line is centred against the SMALL width because it is printed in the bold small
        // style.
        builder.append(alignTextCenter(titleReport, PrintLineStyle.SMALL))
        printer.printBoldSmallTitle(builder)

        printer.printLineBreak()

        builder.clear()
        builder.append(alignTextLeftAndRight(fromDate, PrintLineStyle.NORMAL)).append('\n')
        builder.append(alignTextLeftAndRight(toDate, PrintLineStyle.NORMAL))

        printer.printNormalTitle(builder)

        printer.printLineBreak()

        // A null list prints no group blocks.
        data.transactionData?.forEach { group ->

            val condition = when (group.status?.lowercase()) {
                "approved" -> "Aprovado"
                "canceled" -> "Cancelado"
                else -> ""
            }

            val brandFormat = String.format("%s", group.brand)
            val paymentTypeFormat = String.format("%s", group.paymentType?.getPaymentType())
            // For example, a group with 3 transactions gives "QTDE:@3" before alignment, with "-"
            // passed as the draw argument.
            val quantityFormat = String.format("${Constraints.THE_AMOUNT}:@%s", group.totalTransactions)
            // totalValue is converted with toString and then passed through formatAmount, so the
            // amount shown depends on that extension.
            val conditionAmountFormat =
                String.format("${condition}:@%s", group.totalValue.toString().formatAmount())

            builder.clear()
            builder.append('\n')
            builder.append(brandFormat).append('\n')
            builder.append(paymentTypeFormat).append('\n')
            builder.append(alignTextLeftAndRight(quantityFormat, PrintLineStyle.NORMAL, "-")).append('\n')
            builder.append(
                alignTextLeftAndRight(
                    conditionAmountFormat,
                    PrintLineStyle.NORMAL,
                    "-"
                )
            )

            printer.printNormalTitle(builder)

            printer.printLineBreak()

        }
    }

    override fun StringBuilder.drawFooter(data: ConsolidatedReportData) {
        val builder = this
        // With a null summary, each count below is formatted as the text null, and each amount
        // passes "null" to formatAmount.
        val summary = data.summary

        val resumeOperations = String.format("%s", Constraints.RESUME_OPERATIONS)
        val totalApprovedTransaction =
            String.format("${Constraints.THE_AMOUNT}:@%s", summary?.totalTransactionsApproved)
        val totalApprovedAmount =
            String.format("${Constraints.TOTAL_APPROVED}:@%s", summary?.totalApproved.toString().formatAmount())
        val totalCanceledTransaction =
            String.format("${Constraints.THE_AMOUNT}:@%s", summary?.totalTransactionsCanceled)
        val totalCanceledAmount =
            String.format("${Constraints.TOTAL_CANCELED}:@%s", summary?.totalCanceled.toString().formatAmount())

        builder.clear()
        builder.append('\n')
        // All summary rows use the SMALL width because the whole block goes out in one
        // printBoldSmallTitle call.
        builder.append(alignTextCenter(resumeOperations, PrintLineStyle.SMALL)).append('\n')
        builder.append(alignTextLeftAndRight(totalApprovedTransaction, PrintLineStyle.SMALL,"-"))
            .append('\n')
        builder.append(alignTextLeftAndRight(totalApprovedAmount, PrintLineStyle.SMALL,"-")).append('\n')
        builder.append(alignTextLeftAndRight(totalCanceledTransaction, PrintLineStyle.SMALL,"-"))
            .append('\n')
        builder.append(alignTextLeftAndRight(totalCanceledAmount, PrintLineStyle.SMALL,"-"))
            .append('\n')

        printer.printBoldSmallTitle(builder)

        printer.printLineBreak()

        // Prints a line from an empty buffer, separating the totals from the closing note.
        printer.drawLine(builder.clear())

        val accessMoreDetails = String.format("%s", Constraints.TITLE_INFO_FOOTER_REPORT)
        val accessDash = String.format("%s", Constraints.TITLE_ACCESS_DASH)

        builder.clear()
        // These two centred lines use the NORMAL width because they are printed with
        // printNormalTitle.
        builder.append(alignTextCenter(accessMoreDetails, PrintLineStyle.NORMAL)).append('\n')
        builder.append(alignTextCenter(accessDash, PrintLineStyle.NORMAL))

        printer.printNormalTitle(builder)

        printer.printLineBreak()
    }

}
