/*
 * Carries a single nullable datetime string as a one-field result.
 */
package com.welvetix.pos.service.datastore.storage

internal data class FirstDatetime(val datetime: String?)
