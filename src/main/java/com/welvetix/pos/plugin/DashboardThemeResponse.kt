/*
 * Immutable theme payload: a palette of color values as strings, three logo variants as base64
 * strings, and creation and update timestamps held as longs.
 */
package com.welvetix.pos.plugin

data class DashboardThemeResponse(
    val color: Color,
    val logo: Logo,
    val createdAt: Long,
    val updatedAt: Long
) {


    data class Logo(
        val coloredBase64: String,
        val monochromeBase64: String,
        val paxBase64: String,
    )


    data class Color(
        val screen: String,
        val font: String,
        val button: String,
        val buttonText: String,
        val window: String,
        val windowText: String,
        val windowButton: String,
        val default: String
    )
}
