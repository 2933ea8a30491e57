/*
 * Fingerprint result; cardBrand may be omitted and then stays null.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.type.CardBrand

data class SmartPOSCardFingerprintResponse(
    val fingerprint: String,
    val cardBrand: CardBrand? = null
)
