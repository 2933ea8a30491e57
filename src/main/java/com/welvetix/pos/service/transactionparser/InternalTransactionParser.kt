/*
 * Builds one TransactionData from the texts in ParseTransactionData by running the receipt
 * extractors over the seller receipt. Every extracted field reads sellerData. customerData is only
 * carried into customerReceipt, and sellerData is also kept whole as sellerReceipt.
 */
package com.welvetix.pos.service.transactionparser

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.utils.getAID
import com.welvetix.pos.utils.getARQC
import com.welvetix.pos.utils.getAUTO
import com.welvetix.pos.utils.getAcquiring
import com.welvetix.pos.utils.getBrand
import com.welvetix.pos.utils.getCV
import com.welvetix.pos.utils.getDate
import com.welvetix.pos.utils.getDocument
import com.welvetix.pos.utils.getDocumentType
import com.welvetix.pos.utils.getHour
import com.welvetix.pos.utils.getIdPix
import com.welvetix.pos.utils.getInstallments
import com.welvetix.pos.utils.getNSU
import com.welvetix.pos.utils.getPAN
import com.welvetix.pos.utils.getPaymentType
import com.welvetix.pos.utils.getReceiptId
import com.welvetix.pos.utils.getStatus
import com.welvetix.pos.utils.getTrxId
import com.welvetix.pos.utils.getValue

/**
 * Reads the transaction fields out of the seller receipt text. A given payment type wins over the
 * one the receipt names; fields the receipt does not carry stay null.
 */
class InternalTransactionParser : TransactionParser {
    /**
     * The payment type takes data.paymentType's code when that code is non-null; a null
     * paymentType or a null code falls back to what the receipt names.
     */
    override fun parseTransactionData(data: ParseTransactionData): TransactionData {
        // Every extractor below reads this one text, so a field missing from the seller receipt is
        // not looked for in the customer receipt.
        val receipt = data.sellerData
        return TransactionData(
            value = receipt.getValue(),
            paymentType = data.paymentType?.code ?: receipt.getPaymentType(),
            installments = receipt.getInstallments(),
            status = receipt.getStatus(),
            brand = receipt.getBrand(),
            address = null,
            // The seller's name is the line above the seller's CNPJ or CPF.
            sellerName = receipt.lines().let { lines ->
                lines.getOrNull(lines.indexOfFirst { it.contains("CNPJ") || it.contains("CPF") } - 1)
            },
            acquiring = receipt.getAcquiring(),
            pan = receipt.getPAN(),
            autoCode = receipt.getAUTO(),
            documentType = receipt.getDocumentType(),
            document = receipt.getDocument(),
            nsu = receipt.getNSU(),
            date = receipt.getDate(),
            hour = receipt.getHour(),
            cv = receipt.getCV(),
            arqc = receipt.getARQC(),
            aid = receipt.getAID(),
            sellerReceipt = data.sellerData,
            customerReceipt = data.customerData,
            approvalMessage = null,
            aidLabel = null,
            transactionId = receipt.getTrxId(),
            receiptId = receipt.getReceiptId(),
            pixId = receipt.getIdPix()
        )
    }
}
