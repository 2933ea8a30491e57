package com.welvetix.pos.collection

/**
 * Data class that represents information about a Sale
 */
data class TransactionData(
    /**
     * The Sale value
     */
    val value: Int?,
    /**
     * The payment type for the transaction.
     */
    val paymentType: Int?,
    /**
     * The number of installments.
     */
    val installments: Int?,
    /**
     * The transaction status.
     */
    val status: String?,
    /**
     * The card brand
     */
    val brand: String?,
    /**
     * The merchant's address
     */
    val address: String?,
    /**
     * The merchant's name
     */
    val sellerName: String?,
    /**
     * The transaction acquiring
     */
    val acquiring: String?,
    /**
     * The card primary account number (PAN)
     */
    val pan: String?,
    /**
     * The authorization code
     */
    val autoCode: String?,
    /**
     * The document type
     */
    val documentType: String?,
    /**
     * The document value
     */
    val document: String?,
    val nsu: String?,
    /**
     * The transaction date
     */
    val date: String?,
    /**
     * The transaction hour
     */
    val hour: String?,
    /**
     * The transaction Card Verification (CV)
     */
    val cv: String?,
    /**
     * The transaction ARQC - the Application Criptogram data
     */
    val arqc: String?,
    /**
     * The transaction AID - the Application Identifier
     */
    val aid: String?,
    /**
     * The seller receipt
     */
    val sellerReceipt: String?,
    /**
     * The customer receipt
     */
    val customerReceipt: String?,
    val approvalMessage: String?,
    val aidLabel: String?,
    /**
     * The transaction id
     */
    var transactionId: String?,
    /**
     * The receipt id
     */
    val receiptId: String? = null,
    val pixId: String? = null,
    var cardFingerprint: String? = null
)
