package com.welvetix.pos.plugin.smartpos.requestBuilder

/**
 * Result of a print job: the message describing how it ended.
 */
data class SmartPOSPrinterResponse(
    val message: String
)
