/*
 * Carries a single nullable closing datetime string as a one-field result.
 */
package com.welvetix.pos.service.datastore.storage

internal data class LatestClosingDatetime(val closingDatetime: String?)
