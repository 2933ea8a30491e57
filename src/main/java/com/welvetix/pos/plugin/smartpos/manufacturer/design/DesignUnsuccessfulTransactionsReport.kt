/*
 * Prints a report of unsuccessful transactions on the terminal printer. It prints a header with
 * the issue date, seller, document and POS serial, then the failed and the aborted transactions,
 * each list followed by its total, then a footer. One StringBuilder is shared by every section.
 * Each section clears it, appends its aligned lines and hands it to the printer before the next
 * section reuses it, so the sections print in the order draw calls them.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import com.welvetix.pos.collection.UnsuccessfulTransactionData
import com.welvetix.pos.collection.UnsuccessfulTransactionsReportData
import com.welvetix.pos.plugin.smartpos.extension.formatAmount
import com.welvetix.pos.plugin.smartpos.extension.getPaymentType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.type.Option

import java.text.Normalizer
import java.util.Locale

internal class DesignUnsuccessfulTransactionsReport(
    private val unsuccessfulTransactionsReportData: UnsuccessfulTransactionsReportData,
    private val printer: Printer,
) : BaseDrawReports<UnsuccessfulTransactionsReportData>(printer) {

    override fun draw() {
        // The same builder goes through header, content and footer; each of them clears it first,
        // so earlier text is never printed twice.
        val builder = StringBuilder()
        builder.drawHeader(unsuccessfulTransactionsReportData)
        builder.drawContent(unsuccessfulTransactionsReportData)
        builder.drawFooter(unsuccessfulTransactionsReportData)
    }

    override fun StringBuilder.drawHeader(data: UnsuccessfulTransactionsReportData) {
        val issueDate = String.format("%s:@%s", "EMISSAO", data.issueDate)
        // A null sellerName reaches %s as null and is formatted as the text null.
        val merchant = String.format("%s", data.sellerName?.uppercase(Locale.ROOT))
        val document = String.format("%s:@%s", data.documentType, data.document)
        val serialNumber = String.format("%s:@%s", "POS", data.serialNumber)

        clear()
        append(alignTextLeftAndRight(issueDate, PrintLineStyle.NORMAL))
        append('\n')
        append(merchant)
        append('\n').append(alignTextLeftAndRight(document, PrintLineStyle.NORMAL))
        append('\n').append(alignTextLeftAndRight(serialNumber, PrintLineStyle.NORMAL))
        append('\n')
        printer.printNormalTitle(this)
        printer.printLineBreak()
        // clear() returns the emptied builder itself, so drawLine receives an empty builder.
        printer.drawLine(clear())
    }

    override fun StringBuilder.drawContent(data: UnsuccessfulTransactionsReportData) {
        val unsuccessful = String.format("%s", "TRANSACOES NAO APROVADAS")
        clear()
        append(alignTextCenter(unsuccessful, PrintLineStyle.SMALL))
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()

        val fromDate = String.format("%s:@%s", "PERIODO DE", "${data.fromDate} ${data.fromTime}")
        // The leading spaces are part of the formatted label, so the ATE line starts indented
        // against the PERIODO DE line.
        val toDate = String.format("       %s:@%s", "ATE", "${data.toDate} ${data.toTime}")
        clear()
        append(alignTextLeftAndRight(fromDate, PrintLineStyle.NORMAL))
        append('\n')
        append(alignTextLeftAndRight(toDate, PrintLineStyle.NORMAL))
        printer.printNormalTitle(this)
        printer.printLineBreak()

        // A null list prints no rows, but the TOTAL FALHADA line below is still printed.
        data.failedTransactions?.let { transactionsList ->
            drawTransactionsList(this, transactionsList)
        }
        // The total is turned into a String first because formatAmount is called on the string
        // form.
        val totalUnsuccessful = String.format("%s:@%s", "TOTAL FALHADA", data.totalFailed.toString().formatAmount())
        clear()
        append('\n').append(alignTextLeftAndRight(totalUnsuccessful, PrintLineStyle.SMALL,"-"))
        append('\n')
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()

        // As with failed transactions, a null aborted list still prints TOTAL CANCELADA.
        data.abortedTransactions?.let { transactionsList ->
            drawTransactionsList(this, transactionsList)
        }
        val totalUnsuccessfulCanceled = String.format("%s:@%s", "TOTAL CANCELADA", data.totalAborted.toString().formatAmount())
        clear()
        append('\n').append(alignTextLeftAndRight(totalUnsuccessfulCanceled, PrintLineStyle.SMALL,"-"))
        append('\n')
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()
    }

    /**
     * Writes into the caller's builder and clears it for each transaction, so every transaction
     * prints as its own block and the caller must clear again before reusing it.
     */
    private fun drawTransactionsList(builder: StringBuilder, transactionsList: List<UnsuccessfulTransactionData>) {
        transactionsList.forEach {
            // Only the cause text is passed through removeAccents; date, hour and amount print as
            // given.
            val cause = String.format("%s:@%s", "Causa", removeAccents(it.cause))
            val date = String.format("%s:@%s", "Data", it.date)
            val hour = String.format("%s:@%s", "Hora", it.hour)

            // The label comes from paymentTypeLabelFor, so credit with installments also shows the
            // installment count before the amount.
            val transactionType = String.format("%s:@%s", paymentTypeLabelFor(it), it.amount.toString().formatAmount())

            builder.clear()
            builder.append('\n').append(alignTextLeftAndRight(date, PrintLineStyle.NORMAL,"-"))
            builder.append('\n').append(alignTextLeftAndRight(hour, PrintLineStyle.NORMAL,"-"))
            builder.append('\n').append(alignTextLeftAndRight(transactionType, PrintLineStyle.NORMAL,"-"))
            builder.append('\n').append(alignTextLeftAndRight(cause, PrintLineStyle.NORMAL,"-"))
            builder.append('\n')
            printer.printNormalTitle(builder)
            printer.printLineBreak()
        }
    }

    override fun StringBuilder.drawFooter(data: UnsuccessfulTransactionsReportData) {
        clear()
        // Clears the builder before drawLine, so the footer rule gets no leftover text from the
        // content section.
        printer.drawLine(this)
        val moreInfo = String.format("%s", "Para mais detalhes das vendas,")
        val viewMore = String.format("%s", "acesse o Dashboard")
        clear()
        append(alignTextCenter(moreInfo, PrintLineStyle.NORMAL))
        append('\n').append(alignTextCenter(viewMore, PrintLineStyle.NORMAL))
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    // Decomposes accented characters and drops the combining diacritical marks
    private fun removeAccents(input: String): String {
        // NFD splits a letter like ç into c plus a combining cedilla, so "Transação" becomes
        // "Transacao" once the regex removes the marks.
        val normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
        return Regex("\\p{InCombiningDiacriticalMarks}+").replace(normalized, "")
    }

    companion object {
        private fun paymentTypeLabelFor(transaction: UnsuccessfulTransactionData): String {
            val paymentType = transaction.paymentType.getPaymentType()
            // For a credit-with-installments transaction with installments = 3, the result is the
            // payment type label followed by " 3X"; any other code returns the label unchanged.
            return if (transaction.paymentType == Option.CREDIT_WITH_INSTALLMENTS.code) "$paymentType ${transaction.installments}X"
            else paymentType
        }
    }
}
