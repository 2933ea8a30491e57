/*
 * String names for transaction fields. Apart from ID, each value matches a TransactionEntity
 * constructor parameter name that cancelTransactionOnDb sets.
 */
package com.welvetix.pos.service.report

object TransactionEntityColumns {
    /**
     * ID is the only name here with no matching TransactionEntity parameter set by
     * cancelTransactionOnDb.
     */
    const val ID = "id"
    const val VALUE_ID = "value"
    const val PAYMENT_TYPE_ID = "paymentType"
    const val INSTALLMENTS_ID = "installments"
    const val DOCUMENT_TYPE_ID = "documentType"
    const val BRAND_ID = "brand"
    const val ACQUIRING_ID = "acquiring"
    const val PAN_ID = "pan"
    /**
     * The entity field is auto, while TransactionData names the same value autoCode, as
     * cancelTransactionOnDb maps it.
     */
    const val AUTO_ID = "auto"
    const val ADDRESS_ID = "address"
    const val DOCUMENT_ID = "document"
    const val NSU_ID = "nsu"
    const val SELLER_NAME_ID = "sellerName"
    const val DATE_ID = "date"
    const val HOUR_ID = "hour"
    const val STATUS_ID = "status"
    const val AID_ID = "aid"
    const val CV_ID = "cv"
    const val ARQC_ID = "arqc"
    const val CUSTOMER_RECEIPT_ID = "customerReceipt"
    const val SELLER_RECEIPT_ID = "sellerReceipt"
    const val APPROVAL_MESSAGE_ID = "approvalMessage"
    const val AID_LABEL_ID = "aidLabel"
    const val TRANSACTION_ID = "transactionId"
    const val SERIAL_NUMBER_ID = "serialNumber"
    const val CANCELED_DATE_ID = "canceledDate"
    const val CANCELED_HOUR_ID = "canceledHour"
    const val RECEIPT_ID = "receiptId"
    const val PIX_ID = "pixId"
    const val CARD_FINGERPRINT_ID = "cardFingerprint"
}
