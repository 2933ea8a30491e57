/*
 * Wraps one nullable index, so absence stays null, not zero.
 */
package com.welvetix.pos.service.datastore.storage

data class SellerIndexFor(
    val index: Long?,
)
