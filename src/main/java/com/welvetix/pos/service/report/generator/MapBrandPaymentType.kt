/*
 * Grouping key: transactions with equal payment type and brand, nulls included, share a group.
 */
package com.welvetix.pos.service.report.generator

data class MapBrandPaymentType(
    val paymentType: Int?,
    val brand: String?,
)
