/*
 * Adds a fluent confirmCallback setter to request builders and a static getter that reads it back
 * from a built Request, both using the same field key.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request
import kotlin.jvm.JvmStatic

interface ConfirmCallbackRequestField<T> : Builder {

    fun confirmCallback(
        callback: Callback<DashboardConfirmationResponse>
    ): T {
        fields[CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        // The unchecked cast relies on the implementing builder declaring itself as T.
        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    companion object GETTER {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "dashboard_activate_callback"

        @JvmStatic
        fun confirmCallback(
            request: Request
        ): CallbackCallable? {
            // Yields null when no callback was set.
            return request.opt(CALLBACK_REQUEST_FIELD__CALLBACK, null)
        }
    }

}
