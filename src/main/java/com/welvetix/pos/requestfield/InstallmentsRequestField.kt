/*
 * Stores an Int count under the public "installments" key. The static getter reads it back from a
 * Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface InstallmentsRequestField<T> : Builder {

    companion object GETTER {
        const val INSTALLMENTS_REQUEST_FIELD__AMOUNT = "installments"

        @JvmStatic
        fun installments(request: Request): Int? =
            request.opt(INSTALLMENTS_REQUEST_FIELD__AMOUNT, null)
    }

    /**
     * No range check is made, so zero or negative counts are stored as given.
     */
    fun installments(amount: Int): T {
        fields[INSTALLMENTS_REQUEST_FIELD__AMOUNT] = amount
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
