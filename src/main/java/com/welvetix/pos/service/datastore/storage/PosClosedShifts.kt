/*
 * Immutable record with a required Long id and eleven nullable fields, where dates and times stay
 * as unparsed strings.
 */
package com.welvetix.pos.service.datastore.storage

/**
 * As a data class, its equals, hashCode and copy use all twelve constructor fields, not just id.
 */
data class PosClosedShifts(
    val id: Long,
    val value_: Long?,
    val paymentType: Long?,
    val installmentPayment: String?,
    val brand: String?,
    val date: String?,
    val hour: String?,
    val status: String?,
    val shiftId: Long?,
    val shiftClosingDateAndTime: String?,
    val shiftClosingFromDateAndTime: String?,
    val serialNumber: String?,
)
