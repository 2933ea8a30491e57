/*
 * Stores a Callback of CvvInput under the public "cvv_callback" key. Unlike the other callback
 * fields, the getter returns the same Callback type that the setter stores, with null as the opt
 * fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.CvvInput
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

interface CvvCallbackRequestField<T> : Builder {

    companion object GETTER {
        const val CVV_CALLBACK_REQUEST_FIELD__CALLBACK = "cvv_callback"

        @JvmStatic
        fun cvvCallback(request: Request): Callback<CvvInput>? =
            request.opt(CVV_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    fun cvvCallback(callback: Callback<CvvInput>): T {
        fields[CVV_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
