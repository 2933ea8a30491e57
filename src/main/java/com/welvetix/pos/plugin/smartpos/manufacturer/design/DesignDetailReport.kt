/*
 * Prints a detailed sales report on a terminal printer in three sections: header, content and
 * footer. draw() runs those sections in that order and shares one StringBuilder across them. Each
 * section clears the builder, fills it with aligned text and hands it to the Printer right away,
 * so nothing is kept between chunks. The content section prints approved transactions with their
 * total, then canceled transactions with their total. The companion helper builds the payment
 * label shown on each transaction line.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import com.welvetix.pos.collection.DetailedReportData
import com.welvetix.pos.collection.DetailedReportTransactionData
import com.welvetix.pos.plugin.smartpos.extension.formatAmount
import com.welvetix.pos.plugin.smartpos.extension.getPaymentType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.type.Option

import java.util.Locale

/**
 * Prints the report from the DetailedReportData given at construction, through the printer it
 * shares with BaseDrawReports.
 */
class DesignDetailReport(
    private val detailedReportData: DetailedReportData,
    private val printer: Printer
) : BaseDrawReports<DetailedReportData>(
    printer
) {
    /*
                    EMISSAO:@DATA HORA
                    NOME VENDEDOR
                    TIPO DOCUMENTO:@XXXXXXXXX
                    POS:@XXXXXXXXXX
    -----------------------------------

                    RELATORIO DETALHADO

                    PERIODO DE:@DATA HORA
                    ATE:@DATA HORA

                    CARTAO BANDEIRA
                    Data:@XXXX-XX-XX
                    Hora:@XX:XX
                    PIX:@R$ X,XXX.XX

                    TOTAL APROVADO:@R$ XX.XXX,XX

                    TOTAL CANCELADO:@R$ XX.XXX,XX
    -----------------------------------

                    Para mais detalhes das vendas,
                    acesse o Dashboard
     */

    override fun draw() {
        // A single builder is reused by every section, because each section clears it before
        // writing the next chunk.
        val builder = StringBuilder()

        builder.drawHeader(detailedReportData)
        builder.drawContent(detailedReportData)
        builder.drawFooter(detailedReportData)
    }

    override fun StringBuilder.drawHeader(data: DetailedReportData) {
        val issueDate = String.format("%s:@%s", "EMISSAO", data.issueDate)
        // The seller name is upper-cased with Locale.ROOT, so the result does not depend on the
        // device's default locale.
        val sellerName = String.format("%s", data.sellerName?.uppercase(Locale.ROOT))
        val document = String.format("%s:@%s", data.documentType, data.document)
        val serialNumber = String.format("%s:@%s", "POS", data.serialNumber)

        clear()
        append(alignTextLeftAndRight(issueDate, PrintLineStyle.NORMAL))
        append('\n')
        append(sellerName)
        append('\n')
        append(alignTextLeftAndRight(document, PrintLineStyle.NORMAL))
        append('\n')
        append(alignTextLeftAndRight(serialNumber, PrintLineStyle.NORMAL))
        append('\n')

        printer.printNormalTitle(this)
        printer.printLineBreak()

        // clear() returns the builder itself, now empty, so drawLine gets an empty builder after
        // the header text has been printed.
        printer.drawLine(clear())
    }

    override fun StringBuilder.drawContent(data: DetailedReportData) {
        val detailReport = String.format("%s", "RELATORIO DETALHADO")
        clear()
        append(alignTextCenter(detailReport, PrintLineStyle.SMALL))

        printer.printBoldSmallTitle(this)
        printer.printLineBreak()

        val operationPeriodFrom = String.format(
            "%s:@%s",
            "PERIODO DE",
            "${data.fromDate} ${data.fromTime}"
        )
        // The seven leading spaces belong to the left-hand text, so they shift the "ATE" label to
        // the right of where "PERIODO DE" starts.
        val operationPeriodTo = String.format(
            "       %s:@%s",
            "ATE",
            "${data.toDate} ${data.toTime}"
        )

        clear()
        append(alignTextLeftAndRight(operationPeriodFrom, PrintLineStyle.NORMAL))
        append('\n')
        append(alignTextLeftAndRight(operationPeriodTo, PrintLineStyle.NORMAL))

        printer.printNormalTitle(this)
        printer.printLineBreak()

        // When the approved list is null, its lines are skipped and only the approved total is
        // printed; the canceled list below works the same way.
        data.approvedTransactions?.let { drawTransactionsList(this, it) }

        val totalApproved = String.format(
            "%s:@%s",
            "TOTAL APROVADO",
            data.totalApproved.toString().formatAmount()
        )
        clear()
        append('\n')
        // The totals are passed "-" as a third argument, as the transaction lines are, while the
        // header and period lines use the two-argument call.
        append(alignTextLeftAndRight(totalApproved, PrintLineStyle.SMALL, "-"))
        append('\n')
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()

        data.canceledTransactions?.let { drawTransactionsList(this, it) }

        val totalCanceled = String.format(
            "%s:@%s",
            "TOTAL CANCELADO",
            data.totalCanceled.toString().formatAmount()
        )
        clear()
        append('\n')
        append(alignTextLeftAndRight(totalCanceled, PrintLineStyle.SMALL, "-"))
        append('\n')
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()
    }

    /**
     * Writes into the caller's builder and clears it for each transaction, so every transaction is
     * printed as its own chunk. An empty list prints nothing.
     */
    private fun drawTransactionsList(
        builder: StringBuilder,
        receiptTransactionList: List<DetailedReportTransactionData>
    ) {
        receiptTransactionList.forEach { item ->
            val brand = String.format("%s", item.brand)
            val date = String.format("%s:@%s", "Data", item.date)
            val time = String.format("%s:@%s", "Hora", item.time)
            // When no label can be built, the amount line starts with an empty label, giving ":@"
            // followed by the amount.
            val entryType = paymentTypeLabelFor(item) ?: ""
            val amount = String.format("%s:@%s", entryType, item.amount.toString().formatAmount())

            builder.clear()
            builder.append('\n')
            builder.append(brand)
            builder.append('\n')
            builder.append(alignTextLeftAndRight(date, PrintLineStyle.NORMAL, "-"))
            builder.append('\n')
            builder.append(alignTextLeftAndRight(time, PrintLineStyle.NORMAL, "-"))
            builder.append('\n')
            builder.append(alignTextLeftAndRight(amount, PrintLineStyle.NORMAL, "-"))

            printer.printNormalTitle(builder)
            printer.printLineBreak()
        }
    }

    override fun StringBuilder.drawFooter(data: DetailedReportData) {
        // The builder is empty when it reaches drawLine, as it is after the header.
        clear()
        printer.drawLine(this)

        val knowMoreLine1 = String.format("%s", "Para mais detalhes das vendas,")
        val knowMoreLine2 = String.format("%s", "acesse o Dashboard")

        clear()
        append(alignTextCenter(knowMoreLine1, PrintLineStyle.NORMAL))
        append('\n')
        append(alignTextCenter(knowMoreLine2, PrintLineStyle.NORMAL))

        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    companion object {
        /**
         * Returns null when the transaction has no payment type, or when getPaymentType() maps
         * that type to an empty string. Callers then fall back to an empty label.
         */
        private fun paymentTypeLabelFor(transaction: DetailedReportTransactionData): String? {
            val paymentType = transaction.paymentType ?: return null
            val base = paymentType.getPaymentType().ifEmpty { return null }
            // The installment suffix is added only for the credit-with-installments code when a
            // count is present. For example, 3 installments give "<base> 3X". Any other code, or a
            // null count, returns the base label alone.
            return if (
                transaction.paymentType == Option.CREDIT_WITH_INSTALLMENTS.code &&
                transaction.installments != null
            ) {
                "$base ${transaction.installments}X"
            } else {
                base
            }
        }
    }
}
