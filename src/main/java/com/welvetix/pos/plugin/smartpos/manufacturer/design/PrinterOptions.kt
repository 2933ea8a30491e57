/*
 * Formats transaction data into receipt sections and sends each one to a Printer. Every section
 * helper writes into the caller's StringBuilder, passes it to one of the Printer's print methods
 * and then calls printLineBreak, so callers invoke the helpers in the order the sections should
 * appear. A line whose parts are joined by '@' goes through alignText, which pads it to the
 * printer's line width for the chosen style, so the left part sits at the left edge and the right
 * part at the right edge. The dispatchers printAidBrand and printDocumentCvAutoVoucherIdPix choose
 * a layout from the name that getPaymentType returns. printApprovalMsg removes underscore-only
 * lines from the approval text and replaces them with a signature block.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import android.util.Log

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.plugin.smartpos.extension.alignCenter
import com.welvetix.pos.plugin.smartpos.extension.alignLeftAndRight
import com.welvetix.pos.plugin.smartpos.extension.formatAmount
import com.welvetix.pos.plugin.smartpos.extension.getPaymentType
import com.welvetix.pos.plugin.smartpos.extension.getStatus
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

/**
 * The only state the object holds is the lazily built pattern. All output state lives in the
 * caller's builder and the Printer.
 */
object PrinterOptions {

    // Matches lines that consist only of an underscore signature line
    private val signatureLinePattern by lazy {
        // Whitespace is allowed around the underscores. For example, "  ____ " matches, but
        // "X____" or "__ __" does not.
        Regex("^\\s*_+\\s*$")
    }

    internal fun StringBuilder.printTitleReceipt(
        printer: Printer,
        receiptTitle: String
    ) {
        // The builder is not cleared first, so anything it already holds is printed ahead of the
        // title.
        append(receiptTitle)
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()
    }

    internal fun StringBuilder.printSellerName(
        printer: Printer,
        transactionData: TransactionData
    ) {
        // Clearing discards the previous section's text. Every helper except printTitleReceipt
        // starts this way, so one builder can be reused for the whole receipt.
        clear().append(transactionData.sellerName)
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()
    }

    internal fun StringBuilder.printSellerAddress(
        printer: Printer,
        receiptAddress: String,
        receiptType: ReceiptType
    ) {

        val receiptTypesWithAddress = setOf(
            ReceiptType.CUSTOMER,
            ReceiptType.REPRINT_CUSTOMER,
            ReceiptType.ESTABLISHMENT,
            ReceiptType.REPRINT_ESTABLISHMENT
        )

        // Any receipt type outside these four prints no address and no line break.
        if (receiptType !in receiptTypesWithAddress) {
            return
        }

        // An empty address only logs a warning and prints nothing, not even a blank line.
        if (receiptAddress.isEmpty()) {
            Log.w("SmartPOS", "Skipping seller address because it is empty.")
            return
        }

        clear().append(receiptAddress)
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    internal fun StringBuilder.printDocumentCvAutoDebitCredit(
        printer: Printer,
        transactionData: TransactionData
    ) {
        val document = transactionData.getDocument()
        val auto = String.format("AUTO: %s", transactionData.autoCode.orEmpty())
        val cv = String.format("CV: %s", transactionData.cv.orEmpty())
        // The blank line after the document appears only when a document exists. Without one, the
        // AUTO line starts the section.
        val breakLine = if (document != null) "\n\n" else ""

        clear()
            .append(document ?: "")
            .append(breakLine)
            .append(auto.alignText(printer, PrintLineStyle.NORMAL))
            .append('\n')
            .append(cv.alignText(printer, PrintLineStyle.NORMAL))
            .append('\n')
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    private fun StringBuilder.printDocumentVoucher(
        printer: Printer,
        transactionData: TransactionData
    ) {
        val document = transactionData.getDocument()
        // If there is no document, an empty builder is printed, so the section is only the line
        // break.
        val breakLine = if (document != null) "\n" else ""

        clear()
            .append(document ?: "")
            .append(breakLine)
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    private fun TransactionData.getDocument(): String? {
        val docNumber = document
        val docLabel = documentType

        // The label and number are joined as "label: number". For example, type "DOC" and document
        // "42" give "DOC: 42". A null type gives ": 42", and a null number gives null.
        return docNumber?.let { String.format("%s: %s", docLabel.orEmpty(), docNumber) }
    }

    /**
     * '@' is passed as the separator character; callers put '@' between the left and right parts of a line.
     */
    internal fun String.alignText(printer: Printer, lineStyle: PrintLineStyle) =
        StringBuilder(this).alignLeftAndRight(
            minLength = printer.getLineMaxLength(lineStyle),
            character = "@"
        )

    internal fun StringBuilder.printDateAndHour(
        printer: Printer,
        transactionData: TransactionData
    ) {
        // The '@' puts the date and hour on the left and the status on the right.
        val text = String.format("%s %s@%s", transactionData.date.orEmpty(), transactionData.hour.orEmpty(), transactionData.getStatus())
        clear().append(text.alignText(printer, PrintLineStyle.NORMAL))
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    internal fun StringBuilder.printValue(
        printer: Printer,
        transactionData: TransactionData
    ) {
        val paymentType = transactionData.paymentType?.getPaymentType() ?: ""
        // A missing payment type or value leaves that side of the line empty. This line is printed
        // in the SMALL style, and its width comes from that style.
        val value = transactionData.value?.toString()?.formatAmount() ?: ""

        val text = String.format("%s@%s", paymentType, value)
        clear().append(text.alignText(printer, PrintLineStyle.SMALL))
        printer.printBoldSmallTitle(this)
        printer.printLineBreak()
    }

    private fun TransactionData.returnValueInstallment(installments: Int?, sizeValueInstallment: String): String? {
        val paymentTypeName = paymentType?.getPaymentType()
        // Matching is exact and case-sensitive on the name returned by getPaymentType.
        if (paymentTypeName != "CREDITO PARCELADO") return null   // Installment line only applies to CREDITO PARCELADO
        return String.format("%sX SEM JUROS DE@%s", installments, sizeValueInstallment)
    }

    private fun StringBuilder.printAidBrandDebitCredit(
        printer: Printer,
        transactionData: TransactionData,
        isVoid: Boolean
    ) {
        val (installments, sizeValueInstallment) = transactionData.getInstallmentValue()
        // Non-installment payments yield null here, so installmentLine is empty and no extra line
        // is added.
        val installmentLine = transactionData.returnValueInstallment(installments, sizeValueInstallment)?.alignText(printer, PrintLineStyle.NORMAL)?.apply { append("\n") } ?: ""

        // Void receipts keep the installment and brand/PAN lines but omit the AID line and the
        // trailing newline.
        if (!isVoid) {
            clear()
                .append(installmentLine)
                .append(transactionData.brandPan().alignText(printer, PrintLineStyle.NORMAL))
                .append('\n')
                .append(transactionData.aidLabelPlusAid().alignText(printer, PrintLineStyle.NORMAL))
                .append('\n')
        } else {
            clear()
                .append(installmentLine)
                .append(transactionData.brandPan().alignText(printer, PrintLineStyle.NORMAL))
        }
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    internal fun StringBuilder.printAidBrandDebit(
        printer: Printer,
        transactionData: TransactionData,
        isVoid: Boolean
    ) {

        // This is the same layout as printAidBrandDebitCredit, without the installment line.
        if (!isVoid) {
            clear()
                .append(transactionData.brandPan().alignText(printer, PrintLineStyle.NORMAL))
                .append('\n')
                .append(transactionData.aidLabelPlusAid().alignText(printer, PrintLineStyle.NORMAL))
                .append('\n')
        } else {
            clear()
                .append(transactionData.brandPan().alignText(printer, PrintLineStyle.NORMAL))
        }

        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    internal fun TransactionData.getInstallmentValue(): Pair<Int?, String> {
        // An installment count of 0 is treated as no installments. Both 0 and null divide by 1 and
        // return null as the count.
        val installment = if (installments == 0) null else installments
        val amount = value ?: 1
        // The value is divided by the count and then formatted. For example, value 900 and 3
        // installments give 300 before formatAmount. A null value divides 1.
        val installmentValue = (amount / (installment ?: 1)).toString().formatAmount()
        return installment to installmentValue
    }

    internal fun TransactionData.aidLabelPlusAid(): String {
        // Without an AID the line is empty. With a label, the label sits on the left and "AID: x"
        // on the right, joined by '@'.
        val aid = aid ?: return ""
        val aidLabel = aidLabel
        return if (aidLabel != null) {
            aidLabel.plus("@AID: $aid")
        } else {
            "AID: $aid"
        }
    }

    internal fun TransactionData.brandPan(): String {
        val brand = brand.orEmpty()
        val pan = pan.orEmpty()

        // Missing brand or PAN become empty strings, so the result always contains the '@'
        // separator.
        return String.format("%s@%s", brand, pan)
    }

    private fun StringBuilder.printDocumentIdPix(
        printer: Printer,
        transactionData: TransactionData
    ) {
        val document = transactionData.getDocument()
        val breakLine = if (document != null) "\n" else ""

        // With a document, a blank line separates it from the ID. Without one, the section begins
        // with a blank line.
        clear()
            .append(document ?: "")
            .append(breakLine)
            .append('\n')
            .append("ID: " + (transactionData.transactionId ?: ""))
            .append('\n')
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    private fun StringBuilder.printDocumentCvAutoCodeDebitCredit(
        printer: Printer,
        transactionData: TransactionData,
    ) {
        val document = transactionData.getDocument()
        val arqcAuto = String.format("ARQC: %s@AUTO: %s", transactionData.arqc.orEmpty(), transactionData.autoCode.orEmpty())
        val cv = String.format("CV: %s", transactionData.cv.orEmpty())
        val nsu = String.format("NSU: %s", transactionData.nsu.orEmpty())
        val breakLine = if (document != null) "\n\n" else ""

        clear()
            .append(document ?: "")
            .append(breakLine)
        // With an ARQC, it goes on the left and AUTO on the right of one aligned line. Otherwise
        // AUTO is appended on its own, unaligned.
        if (transactionData.arqc != null) {
            append(arqcAuto.alignText(printer, PrintLineStyle.NORMAL))
                .append('\n')
        } else {
            append("AUTO: " + (transactionData.autoCode ?: ""))
                .append('\n')
        }
        append(cv.alignText(printer, PrintLineStyle.NORMAL))
            .append('\n')
            .append(nsu.alignText(printer, PrintLineStyle.NORMAL))
            .append('\n')

        printer.printNormalTitle(this)
        printer.printLineBreak()
    }

    internal fun StringBuilder.printAidBrand(
        printer: Printer,
        transactionData: TransactionData,
        isVoid: Boolean
    ) {
        // Any other payment name, or a null payment type, prints nothing.
        when(transactionData.paymentType?.getPaymentType()) {
            "CREDITO PARCELADO", "CREDITO A VISTA" -> printAidBrandDebitCredit(printer, transactionData, isVoid)
            "DEBITO" -> printAidBrandDebit(printer, transactionData, isVoid)
        }
    }

    internal fun StringBuilder.printDocumentCvAutoVoucherIdPix(
        printer: Printer,
        transactionData: TransactionData
    ) {
        // "VOUCHER" prints only the document, and "Pix" prints the document plus the transaction
        // ID. Card types get the ARQC/AUTO, CV and NSU block. Unmatched names print nothing.
        when(transactionData.paymentType?.getPaymentType()) {
            "CREDITO PARCELADO", "CREDITO A VISTA", "DEBITO" -> printDocumentCvAutoCodeDebitCredit(
                printer,
                transactionData
            )
            "VOUCHER" -> printDocumentVoucher(printer, transactionData)
            "Pix" -> printDocumentIdPix(printer, transactionData)
        }
    }

    internal fun StringBuilder.printApprovalMsg(
        printer: Printer,
        transactionData: TransactionData,
    ) {
        // A null message becomes "", which still yields one empty line, so one blank centered line
        // is printed.
        val messages = (transactionData.approvalMessage ?: "")
            .lineSequence()
            .map { message -> message.trim() }
            .toList()

        val allMsgWithoutSignatureLine = messages.filterNot { message ->
            signatureLinePattern.containsMatchIn(message)
        }

        // Comparing the counts detects any removal. The signature block is printed once, even when
        // several underscore lines were removed.
        val signatureLineWasCut = allMsgWithoutSignatureLine.size < messages.size

        // The block always comes before the remaining message lines, wherever the underscore line
        // sat in the original text.
        if (signatureLineWasCut) {
            printApprovalUponSignature(printer)
        }

        allMsgWithoutSignatureLine.forEach { message ->
            printApprovalMessageLine(printer, message)
        }
    }

    private fun StringBuilder.printApprovalUponSignature(printer: Printer) {
        // The three newlines leave space above the drawn line for the signature.
        clear()
            .append('\n')
            .append('\n')
            .append('\n')
        printer.printNormalTitle(this)
        // The builder is cleared so that drawLine receives empty text.
        clear()
        printer.drawLine(this)
        printApprovalMessageLine(printer, "ASSINATURA DO CLIENTE")
    }

    private fun StringBuilder.printApprovalMessageLine(printer: Printer, line: String) {
        // Each line is centered to the NORMAL style width before printing, and each gets its own
        // line break.
        clear()
            .append(line)
            .alignCenter(minLength = printer.getLineMaxLength(PrintLineStyle.NORMAL))
        printer.printNormalTitle(this)
        printer.printLineBreak()
    }
}
