/*
 * Contract for laying out sale and void receipts onto a Printer from transaction data; implemented
 * per PaxModel and picked by PaxModelReceiptFactory.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel

import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

internal interface PaxModelReceipt {
    fun designSaleReceipt(printer: Printer, receiptType: ReceiptType, transactionData: TransactionData)
    fun designVoidReceipt(printer: Printer, receiptType: ReceiptType, transactionData: TransactionData)
}
