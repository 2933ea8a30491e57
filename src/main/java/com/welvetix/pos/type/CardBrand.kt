/*
 * Lists the card brands the point-of-sale code recognises, with UNKNOWN as the fallback, and turns
 * free-text brand names into these constants through a forgiving, case-insensitive lookup.
 */
package com.welvetix.pos.type

enum class CardBrand {
    MASTERCARD,
    VISA,
    AMERICAN_EXPRESS,
    DINERS_CLUB,
    DISCOVER,
    ENROUTE,
    JCB,
    VISA_ELECTRON,
    ELECTRON,
    MAESTRO,
    ELO,
    AURA,
    TICKET,
    HIPERCARD,
    BANESCARD,
    HIPER,
    ALELO,
    VR,
    SODEXO,
    CREDTODOS,
    CHINA_UNION_PAY,
    UNKNOWN;

    companion object {
        /**
         * Trims and uppercases the input, then matches multi-word brands by their spaced form, so
         * " visa electron " gives VISA_ELECTRON while "VISA_ELECTRON" or any unlisted name gives
         * UNKNOWN.
         */
        @JvmStatic
        fun from(name: String) = when (name.trim().uppercase()) {
            "MASTERCARD" -> MASTERCARD
            "VISA" -> VISA
            "AMERICAN EXPRESS" -> AMERICAN_EXPRESS
            "DINERS CLUB" -> DINERS_CLUB
            "DISCOVER" -> DISCOVER
            "ENROUTE" -> ENROUTE
            "JCB" -> JCB
            "VISA ELECTRON" -> VISA_ELECTRON
            "ELECTRON" -> ELECTRON
            "MAESTRO" -> MAESTRO
            "ELO" -> ELO
            "AURA" -> AURA
            "TICKET" -> TICKET
            "HIPERCARD" -> HIPERCARD
            "BANESCARD" -> BANESCARD
            "HIPER" -> HIPER
            "ALELO" -> ALELO
            "VR" -> VR
            "SODEXO" -> SODEXO
            "CREDTODOS" -> CREDTODOS
            "CHINA UNION PAY" -> CHINA_UNION_PAY
            else -> UNKNOWN
        }
    }
}
