/*
 * Lays out A910S receipts in the same step order as the A910 layout, but swaps in local versions
 * of the value and card-details steps. The value line puts the payment type on the left and the
 * formatted amount on the right, within 31 characters. For credit, the card block adds an
 * installment line padded to 47 characters. Every step shares one StringBuilder; the local helpers
 * clear it, write their lines, send it to the printer and add a line break.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.plugin.smartpos.extension.formatAmount
import com.welvetix.pos.plugin.smartpos.extension.getPaymentType
import com.welvetix.pos.plugin.smartpos.extension.getReceiptTitle
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.aidLabelPlusAid
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.alignText
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.brandPan
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.getInstallmentValue
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printAidBrandDebit
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printApprovalMsg
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printDateAndHour
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printDocumentCvAutoDebitCredit
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printDocumentCvAutoVoucherIdPix
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printSellerAddress
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printSellerName
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printTitleReceipt
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

internal class PaxReceiptModelA910S : PaxModelReceipt {

    override fun designSaleReceipt(
        printer: Printer,
        receiptType: ReceiptType,
        transactionData: TransactionData
    ) {
        val builder = StringBuilder()
        builder.printTitleReceipt(printer, receiptType.getReceiptTitle())
        printer.drawLine(builder)
        builder.printSellerName(printer, transactionData)
        builder.printSellerAddress(
            printer,
            transactionData.address ?: "",
            receiptType
        )
        builder.printDocumentCvAutoVoucherIdPix(printer, transactionData)
        printer.drawLine(builder)
        builder.printDateAndHour(printer, transactionData)
        // Local printValue, not the PrinterOptions one, so the amount lands on the same line as
        // the payment type.
        printValue(builder, printer, transactionData)
        printAidBrand(builder, printer, transactionData, false)
        builder.printApprovalMsg(printer, transactionData)
    }

    override fun designVoidReceipt(
        printer: Printer,
        receiptType: ReceiptType,
        transactionData: TransactionData
    ) {
        val builder = StringBuilder()
        builder.printTitleReceipt(printer, receiptType.getReceiptTitle())
        printer.drawLine(builder)
        builder.printSellerName(printer, transactionData)
        builder.printSellerAddress(
            printer,
            transactionData.address ?: "",
            receiptType
        )
        builder.printDocumentCvAutoDebitCredit(printer, transactionData)
        printer.drawLine(builder)
        builder.printDateAndHour(printer, transactionData)
        printValue(builder, printer, transactionData)
        // True drops the aidLabelPlusAid line from credit card details.
        printAidBrand(builder, printer, transactionData, true)
        builder.printApprovalMsg(printer, transactionData)
    }

    private fun printValue(builder: StringBuilder, printer: Printer, transactionData: TransactionData) {
        // Cleared first so only this line is printed, whatever earlier steps left in the shared
        // buffer.
        builder.clear()
        // A null payment type leaves the left side empty, and a null value becomes "0" before
        // formatAmount.
        val paymentType = transactionData.paymentType?.getPaymentType() ?: ""
        // E.g. "CREDITO A VISTA" (15 chars) with a 5-char amount gets 11 spaces, filling exactly
        // 31 characters.
        builder.append(
            alignLeftAndRight(
                31,
                paymentType,
                (transactionData.value ?: 0).toString().formatAmount()
            )
        )
        printer.printBoldSmallTitle(builder)
        printer.printLineBreak()
    }

    private fun printAidBrand(
        builder: StringBuilder,
        printer: Printer,
        transactionData: TransactionData,
        isVoid: Boolean
    ) {
        // Only the three listed payment types print card details; any other type, or null, prints
        // nothing here.
        when (transactionData.paymentType?.getPaymentType()) {
            "DEBITO" -> builder.printAidBrandDebit(printer, transactionData, isVoid)
            "CREDITO PARCELADO", "CREDITO A VISTA" -> {
                printAidBrandDebitCredit(builder, printer, transactionData, isVoid)
            }
        }
    }

    private fun printAidBrandDebitCredit(
        builder: StringBuilder,
        printer: Printer,
        transactionData: TransactionData,
        isVoid: Boolean
    ) {
        // Installment count and per-installment amount come back as a pair; only installment
        // credit uses them.
        val (installments, sizeValueInstallment) = transactionData.getInstallmentValue()
        val cardCredit =
            returnValueInstallment(
                transactionData,
                installments,
                sizeValueInstallment
            )
        // Non-installment credit gets an empty string, so its block starts with a blank line. For
        // example, 3 installments of "33,33" give "3X SEM JUROS DE" (15 chars), 27 spaces and the
        // amount, 47 characters in all.
        val replacementValueInstallment = cardCredit?.let { alignLeftAndRight(47, it.first, it.second) } ?: ""
        // Sale receipts list the installment line, the brandPan line and the aidLabelPlusAid line;
        // void receipts omit the last.
        if (!isVoid) {
            builder.clear()
            builder.append("$replacementValueInstallment\n")
            builder.append(
                "${
                    transactionData.brandPan().alignText(
                        printer,
                        PrintLineStyle.NORMAL
                    )
                }\n"
            )
            builder.append(
                "${
                    transactionData.aidLabelPlusAid().alignText(
                        printer,
                        PrintLineStyle.NORMAL
                    )
                }\n"
            )
        } else {
            builder.clear()
            builder.append("$replacementValueInstallment\n")
            builder.append(
                "${
                    transactionData.brandPan().alignText(
                        printer,
                        PrintLineStyle.NORMAL
                    )
                }\n"
            )
        }

        // The whole block goes to the printer in one call, in normal title style.
        printer.printNormalTitle(builder)
        printer.printLineBreak()
    }

    private fun returnValueInstallment(
        transactionData: TransactionData,
        installments: Int?,
        sizeValueInstallment: String
    ): Pair<String, String>? {
        val paymentType = transactionData.paymentType?.getPaymentType()
        return if (paymentType == "CREDITO PARCELADO") {
            Pair("${installments}X SEM JUROS DE", sizeValueInstallment)
        } else {
            null
        }
    }

    /**
     * Pads the gap between two strings so the result is exactly limit characters long.
     */
    private fun alignLeftAndRight(limit: Int, leftValue: String, rightValue: String): String {
        val builder = StringBuilder()
        // Negative space means the pair is too long; the left side is cut by that many characters.
        val space = limit - (leftValue.length + rightValue.length)
        if (space >= 0) {
            builder.append(leftValue)
                .append(" ".repeat(space))
                .append(rightValue)
        } else {
            // E.g. limit 31, left 30 chars, right 5: space is -4, four characters are dropped,
            // total 31. If the right value alone exceeds limit, the left side is dropped entirely
            // and the result stays longer than limit.
            builder.append(leftValue.dropLast(space * -1))
                .append(rightValue)
        }
        return builder.toString()
    }

}
