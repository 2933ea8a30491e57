/*
 * Stores a Currency under the "currency" key of the builder's fields. The static getter reads it
 * back from a Request through opt.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Currency
import com.welvetix.pos.type.Request

interface CurrencyRequestField<T> : Builder {

    companion object GETTER {
        private const val CURRENCY_FIELD_REQUEST__VALUE = "currency"

        @JvmStatic
        fun currency(request: Request): Currency? =
            request.opt(CURRENCY_FIELD_REQUEST__VALUE, null)
    }

    fun currency(currency: Currency): T {
        // The getter returns null when no currency was set.
        fields[CURRENCY_FIELD_REQUEST__VALUE] = currency
        // The cast to T lets currency chain with other setters on the same builder.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
