/*
 * Serializable bank record returned as an API result; its last field maps a hyphenated JSON key.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Bank(
    val brand_id: String,
    val name: String,
    val logo: String,
    val favorite: Boolean,
    val companies: List<Company>,
    @SerialName("opf-participant-institutions-link")
    val opf_participant_institutions_link: String
) : ApiResult()
