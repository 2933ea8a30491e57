/*
 * Result of a key validation, carrying one flag for whether a key was found.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

data class SmartPOSZoopKeyValidationResponse(
    val hasKey: Boolean
)
