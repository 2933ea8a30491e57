/*
 * Carries a single nullable shift id, typed as Long, as a one-field result.
 */
package com.welvetix.pos.service.datastore.storage

internal data class LatestShiftId(val shiftId: Long?)
