/*
 * Models a theme response as serializable data: color strings, timestamped settings and three
 * Base64 logo variants.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any field, nested ones included, is absent.
 */
@Serializable
data class GetThemeResult (
    val theme: Theme,
    val settings: Settings,
    val logo: Logo

){
    @Serializable
    data class Theme (
        val screenColor: String,
        val fontColor: String,
        val btnColor: String,
        val btnFontColor: String,
        val windowColor: String,
        val windowFontColor: String,
        val windowBtnColor: String,
    )

    @Serializable
    data class Settings (
        val created_at: Long,
        val updated_at: Long,
        val default_color: String
    )

    @Serializable
    data class Logo (
        val coloredBase64: String,
        val monochromeBase64: String,
        val paxBase64: String
    )
}
