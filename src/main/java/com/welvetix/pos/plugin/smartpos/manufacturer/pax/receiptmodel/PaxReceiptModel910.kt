/*
 * Lays out A910 receipts by running the shared PrinterOptions steps in a fixed top-to-bottom
 * order: title, divider, seller name and address, document line, divider, date, value, card
 * details and approval message. Sale and void layouts differ only in the document step and in the
 * void flag passed to the card step. Each receipt creates one StringBuilder and hands it to every
 * step as a shared buffer.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.plugin.smartpos.extension.getReceiptTitle
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printAidBrand
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printApprovalMsg
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printDateAndHour
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printDocumentCvAutoDebitCredit
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printDocumentCvAutoVoucherIdPix
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printSellerAddress
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printSellerName
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printTitleReceipt
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions.printValue
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

internal class PaxReceiptModel910 : PaxModelReceipt {

    override fun designSaleReceipt(
        printer: Printer,
        receiptType: ReceiptType,
        transactionData: TransactionData
    ) {
        // Each receipt gets a fresh buffer, so no text carries over between calls.
        val builder = StringBuilder()
        builder.printTitleReceipt(printer, receiptType.getReceiptTitle())
        printer.drawLine(builder)
        builder.printSellerName(printer, transactionData)
        // A missing address is passed as an empty string rather than null.
        builder.printSellerAddress(
            printer,
            transactionData.address ?: "",
            receiptType
        )
        // Sale receipts use the voucher/Pix document step; void receipts use the debit/credit one.
        builder.printDocumentCvAutoVoucherIdPix(printer, transactionData)
        printer.drawLine(builder)
        builder.printDateAndHour(printer, transactionData)
        builder.printValue(printer, transactionData)
        // False marks the sale layout; the void layout passes true.
        builder.printAidBrand(printer, transactionData, false)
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
        builder.printValue(printer, transactionData)
        // True selects the void variant of the card details step.
        builder.printAidBrand(printer, transactionData, true)
        builder.printApprovalMsg(printer, transactionData)
    }
}
