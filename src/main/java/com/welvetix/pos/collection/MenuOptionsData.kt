/*
 * Pairs a non-null item name with an integer index.
 */
package com.welvetix.pos.collection

data class MenuOptionsData(
    val itemName: String,
    val index: Int
)
