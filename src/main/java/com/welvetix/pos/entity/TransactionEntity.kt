package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

/***
 * This class is used to store a transaction in the database
 * it is annotated with @Entity to specify the table name
 *
 * ***/
@Entity(tableName = "posTransaction")
data class TransactionEntity(
    var id: Int? = null,
    var value: Int?,
    var paymentType: Int?,
    var installments: Int?,
    var documentType: String?,
    var brand: String?,
    var acquiring: String?,
    var pan: String?,
    var auto: String?,
    var address: String?,
    var document: String?,
    var nsu: String?,
    var sellerName: String?,
    var date: String?,
    var hour: String?,
    var cv: String?,
    var arqc: String?,
    var aid: String?,
    var status: String?,
    var customerReceipt: String?,
    var sellerReceipt: String?,
    var approvalMessage: String?,
    var aidLabel: String?,
    var transactionId: String?,
    var serialNumber: String?,
    var canceledDate: String?,
    var canceledHour: String?,
    var receiptId: String?,
    var pixId: String?,
    var cardFingerprint: String?,
)
