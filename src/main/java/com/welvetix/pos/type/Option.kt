/*
 * Payment options, each with a numeric code, plus text and numeric lookups that fall back to
 * UNKNOWN.
 */
package com.welvetix.pos.type

enum class Option(val code: Int) {
    CREDIT(0),
    DEBIT(1),
    CREDIT_WITH_INSTALLMENTS(2),
    VOUCHER(3),
    PIX(4),

    UNKNOWN(-1);

    companion object {
        @JvmStatic
        fun from(name: String) = when (name.trim().uppercase()) {
            "CREDIT" -> CREDIT
            "DEBIT" -> DEBIT
            "CREDIT_WITH_INSTALLMENTS" -> CREDIT_WITH_INSTALLMENTS
            "VOUCHER" -> VOUCHER
            "PIX" -> PIX
            else -> UNKNOWN
        }

        /**
         * Uses its own numbering, unlike code: 1 is CREDIT, 2 DEBIT, 99 CREDIT_WITH_INSTALLMENTS,
         * so VOUCHER and PIX never result.
         */
        @JvmStatic
        internal fun fromBc(code: Int) = when (code) {
            1 -> CREDIT
            2 -> DEBIT
            99 -> CREDIT_WITH_INSTALLMENTS
            else -> UNKNOWN
        }
    }
}
