package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * The token the dashboard activates the terminal with; the property name is the JSON key.
 */
@Serializable
data class CreateZoopActivationTokenResult(
    val token: String
) : ApiResult()
