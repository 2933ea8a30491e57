/*
 * Records an amount as a Long under the "amount" key of the builder's fields. The static getter
 * reads that key from a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface AmountRequestField<T> : Builder {

    companion object GETTER {
        private const val AMOUNT_FIELD_REQUEST__VALUE = "amount"

        @JvmStatic
        fun amount(request: Request): Long? =
            request.opt(AMOUNT_FIELD_REQUEST__VALUE, null)
    }

    fun amount(value: Long): T {
        fields[AMOUNT_FIELD_REQUEST__VALUE] = value
        // Casting this back to T lets setter calls chain on the concrete builder.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
