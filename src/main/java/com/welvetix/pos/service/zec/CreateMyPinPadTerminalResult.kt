/*
 * Serializable ApiResult holding zoopTerminalId and merchantId, with property names as JSON keys.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class CreateMyPinPadTerminalResult(val zoopTerminalId: String, val merchantId: String): ApiResult()
