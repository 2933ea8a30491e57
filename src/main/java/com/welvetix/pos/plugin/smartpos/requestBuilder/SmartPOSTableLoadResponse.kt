package com.welvetix.pos.plugin.smartpos.requestBuilder

/**
 * Result of a table load: the message describing how it ended.
 */
data class SmartPOSTableLoadResponse(
    val message: String
)
