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
        // This literal must stay equal to AMOUNT_FIELD_REQUEST__VALUE, or amount(request) will not
        // find the value.
        fields["amount"] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
