/*
 * Serializable ApiResult pairing request metadata with a SendMessageResult.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class SendMessageResponse(
    val ResponseMetadata: ResponseMetadata,
    val SendMessageResult: SendMessageResult
): ApiResult()
