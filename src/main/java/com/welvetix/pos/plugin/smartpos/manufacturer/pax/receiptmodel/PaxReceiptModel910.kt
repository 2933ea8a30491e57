package com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.plugin.smartpos.extension.getReceiptTitle
import com.welvetix.pos.plugin.smartpos.manufacturer.design.PrinterOptions
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

/**
 * The sale and void layouts differ only in the document line and the void flag given to
 * printAidBrand.
 */
internal class PaxReceiptModel910 : PaxModelReceipt {

    override fun designSaleReceipt(
        printer: Printer,
        receiptType: ReceiptType,
        transactionData: TransactionData
    ) {
        // Steps run in printed order and all share this one buffer.
        val builder = StringBuilder()
        PrinterOptions.printTitleReceipt(builder, printer, getReceiptTitle(receiptType))
        printer.drawLine(builder)
        PrinterOptions.printSellerName(builder, printer, transactionData)
        // A null address is passed on as an empty string.
        PrinterOptions.printSellerAddress(
            builder,
            printer,
            transactionData.address ?: "",
            receiptType
        )
        PrinterOptions.printDocumentCvAutoVoucherIdPix(builder, printer, transactionData)
        printer.drawLine(builder)
        PrinterOptions.printDateAndHour(builder, printer, transactionData)
        PrinterOptions.printValue(builder, printer, transactionData)
        PrinterOptions.printAidBrand(builder, printer, transactionData, false)
        PrinterOptions.printApprovalMsg(builder, printer, transactionData)

    }

    override fun designVoidReceipt(
        printer: Printer,
        receiptType: ReceiptType,
        transactionData: TransactionData
    ) {
        val builder = StringBuilder()
        PrinterOptions.printTitleReceipt(builder, printer, getReceiptTitle(receiptType))
        printer.drawLine(builder)
        PrinterOptions.printSellerName(builder, printer, transactionData)
        PrinterOptions.printSellerAddress(
            builder,
            printer,
            transactionData.address ?: "",
            receiptType
        )
        // Void receipts use the debit/credit document line in place of the Pix voucher line used
        // on sales.
        PrinterOptions.printDocumentCvAutoDebitCredit(builder, printer, transactionData)
        printer.drawLine(builder)
        PrinterOptions.printDateAndHour(builder, printer, transactionData)
        PrinterOptions.printValue(builder, printer, transactionData)
        // true marks this as a void receipt; the sale layout passes false here.
        PrinterOptions.printAidBrand(builder, printer, transactionData, true)
        PrinterOptions.printApprovalMsg(builder, printer, transactionData)
    }
}
