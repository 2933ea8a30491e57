/*
 * Serializable token-status result; only isValid is required, while the other fields default to
 * null when absent from the input.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class GetZoopActivationTokenStatusResult(
    val isValid: Boolean,
    val marketplaceId: String? = null,
    val sellerId: String? = null,
    val sellerName: String? = null,
    val cfgCommand: String? = null,
    val publishableKey: String? = null
): ApiResult()
