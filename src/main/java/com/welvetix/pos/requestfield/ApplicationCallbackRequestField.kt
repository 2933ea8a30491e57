/*
 * Stores a Callback of ApplicationEvent under the "application_callback" key. The static getter
 * reads the same entry from a Request as a CallbackCallable, passing null to opt as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.event.ApplicationEvent
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface ApplicationCallbackRequestField<T> : Builder {

    companion object GETTER {
        /**
         * This key is public, unlike most keys in this package, so other code can reach the same
         * entry by name.
         */
        const val APPLICATION_CALLBACK_REQUEST_FIELD__CALLBACK = "application_callback"

        @JvmStatic
        fun applicationCallback(request: Request): CallbackCallable? =
            request.opt(APPLICATION_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    fun applicationCallback(callback: Callback<ApplicationEvent>): T {
        fields[APPLICATION_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
