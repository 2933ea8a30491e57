/*
 * Lets a builder carry a Callback<Option> under the key payment_type_callback and read it back
 * from a Request, with null passed as the default.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

interface PaymentTypeCallbackRequestField<T> : Builder {

    fun paymentTypeCallback(callback: Callback<Option>): T {
        fields[PAYMENT_TYPE_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    companion object GETTER {
        /**
         * Public, unlike the keys of the list fields, so code outside GETTER can refer to it.
         */
        const val PAYMENT_TYPE_CALLBACK_REQUEST_FIELD__CALLBACK = "payment_type_callback"

        @JvmStatic
        fun paymentTypeCallback(request: Request) = request.opt<Callback<Option>?>(
            PAYMENT_TYPE_CALLBACK_REQUEST_FIELD__CALLBACK, null
        )
    }
}
