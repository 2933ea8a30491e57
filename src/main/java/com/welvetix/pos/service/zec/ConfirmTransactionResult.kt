/*
 * Serializable ApiResult wrapping a SendMessageResponse under the JSON key SendMessageResponse.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmTransactionResult(
    val SendMessageResponse: SendMessageResponse
): ApiResult()
