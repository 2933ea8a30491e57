/*
 * Carries one serialized parameter record as strings; only value may be null.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Property names are used directly as the serialized keys, and none has a default.
 */
@Serializable
data class OriginalParameter(
    val resource_uid: String,
    val resource_type: String,
    val key: String,
    val value: String?,
    val data_type: String,
    val can_update: String,
    val compression: String,
    val created_at: String,
    val updated_at: String
)
