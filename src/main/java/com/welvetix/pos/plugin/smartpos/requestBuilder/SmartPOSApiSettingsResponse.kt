/*
 * Result type for the callback of SmartPOSApiSettingsRequestBuilder; originalUrl is the only field
 * allowed to be null.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.service.zec.OriginalParameter
import com.welvetix.pos.service.zec.Parameters

data class SmartPOSApiSettingsResponse(
    val originalUrl: String?,
    val originalParameters: List<OriginalParameter>,
    val parameters: Parameters
)
