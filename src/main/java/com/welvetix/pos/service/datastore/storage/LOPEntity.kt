/*
 * Holds one LOP row: an id plus credit and debit product strings, each with its length.
 */
package com.welvetix.pos.service.datastore.storage

internal data class LOPEntity(
    val id: String,
    val creditProducts: String,
    val creditProductsLength: Long,
    val debitProducts: String,
    val debitProductsLength: Long
)
