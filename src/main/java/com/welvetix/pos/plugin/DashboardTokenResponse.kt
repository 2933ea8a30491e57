/*
 * Pairs a token string with a serial string.
 */
package com.welvetix.pos.plugin

data class DashboardTokenResponse(
    val token: String,
    val serial: String
)
