/*
 * Holds a decoded send-message response as an ApiResult subtype.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, and decoding requires every one.
 */
@Serializable
data class SendMessageResult(
    val MD5OfMessageAttributes: String,
    val MD5OfMessageBody: String,
    val MD5OfMessageSystemAttributes: String,
    val MessageId: String,
    val SequenceNumber: String,
): ApiResult()
