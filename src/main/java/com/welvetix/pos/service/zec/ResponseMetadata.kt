/*
 * Serializable ApiResult carrying the RequestId string returned with an API response.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * JSON keys must match the capitalized property names exactly.
 */
@Serializable
data class ResponseMetadata(
    val RequestId: String
): ApiResult()
