/*
 * Holds one stored point-of-sale transaction as an immutable value. Only id must be present, and
 * every other field may be null. Amounts and counts are Longs, while the remaining fields,
 * including date and hour kept apart, are strings.
 */
package com.welvetix.pos.service.datastore.storage

/**
 * Being a data class, equality, hashCode and copy compare every property, so two records sharing
 * an id but differing anywhere are unequal.
 */
data class PosTransaction(
    val id: Long,
    val value_: Long?,
    val paymentType: Long?,
    val installments: Long?,
    val documentType: String?,
    val brand: String?,
    val acquiring: String?,
    val pan: String?,
    val auto: String?,
    val address: String?,
    val document: String?,
    val nsu: String?,
    val sellerName: String?,
    val date: String?,
    val hour: String?,
    val cv: String?,
    val arqc: String?,
    val aid: String?,
    val status: String?,
    val customerReceipt: String?,
    val sellerReceipt: String?,
    val approvalMessage: String?,
    val aidLabel: String?,
    val transactionId: String?,
    val serialNumber: String?,
    val canceledDate: String?,
    val canceledHour: String?,
    val receiptId: String?,
    val pixId: String?,
    val cardFingerprint: String?,
)
