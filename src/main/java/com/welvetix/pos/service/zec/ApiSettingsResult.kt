/*
 * Serializable API result pairing the original URL and parameters with parsed parameters.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ApiSettingsResult(
    val originalUrl: String,
    val originalParameters: List<OriginalParameter>,
    val parameters: Parameters
) : ApiResult()
