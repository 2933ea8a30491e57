/*
 * Card detection result: a single flag, cardWasDetected, with no other data.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

data class SmartPOSCardDetectionResponse(
    val cardWasDetected: Boolean
)
