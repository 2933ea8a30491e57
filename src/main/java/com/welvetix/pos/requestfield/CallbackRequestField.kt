/*
 * Stores a response callback under the public "callback" key and reads it back from a Request
 * through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface CallbackRequestField<T, TResponse> : Builder {

    companion object GETTER {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "callback"

        @JvmStatic
        fun callback(request: Request): CallbackCallable? =
            request.opt(CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    /**
     * TResponse types the callback only at this setter; the getter hands it back as the untyped
     * CallbackCallable.
     */
    fun callback(callback: Callback<TResponse>): T {
        fields[CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
