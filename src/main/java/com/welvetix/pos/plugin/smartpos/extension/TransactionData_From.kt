package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.service.report.formatDateToDb

/**
 * Maps collected transaction data to a stored entity. A non-null id overrides transactionId as
 * transactionRemoteId. A null date stays null; any other date is reformatted for the database.
 */
fun TransactionData.from(
    terminal: String,
    id: String? = null
) = TransactionEntity(
    value = value,
    transactionType = paymentType,
    installments = installments,
    documentType = documentType,
    brand = brand,
    acquirer = acquiring,
    cardNumber = pan,
    autoCode = autoCode,
    address = address,
    sellerDocument = document,
    nsu = nsu,
    sellerName = sellerName,
    date =  date?.formatDateToDb(),
    hour = hour,
    cv = cv,
    arqc = arqc,
    aid = aid,
    status = status,
    customerReceipt = customerReceipt,
    sellerReceipt = sellerReceipt,
    approvalMessage = approvalMessage,
    aidLabel = aidLabel,
    transactionRemoteId = id ?: transactionId,
    terminalSerialNumber = terminal,
    receiptId = receiptId,
    paymentToken = pixId,
    cardFingerprint = cardFingerprint
)
