package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.collection.TransactionData
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.service.report.formatDateToDb

/**
 * Maps collected transaction data to a stored entity. A non-null id overrides transactionId. A null date stays null; any other date is reformatted for the database.
 */
fun TransactionData.from(
    terminal: String,
    id: String? = null
) = TransactionEntity(
    value = value,
    paymentType = paymentType,
    installments = installments,
    documentType = documentType,
    brand = brand,
    acquiring = acquiring,
    pan = pan,
    auto = autoCode,
    address = address,
    document = document,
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
    transactionId = id ?: transactionId,
    serialNumber = terminal,
    canceledDate = null,
    canceledHour = null,
    receiptId = receiptId,
    pixId = pixId,
    cardFingerprint = cardFingerprint
)
