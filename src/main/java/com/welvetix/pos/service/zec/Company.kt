/*
 * Serializable holder for a company name, read from JSON key corporate_name.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Company(
    @SerialName("corporate_name") val corporateName: String
)
