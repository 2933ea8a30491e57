/*
 * Lets a builder store a dashboard token callback in its shared fields map under one fixed key,
 * and lets code read that callback back from a request.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

@Suppress("unused")
interface TokenCallbackRequestField<T> : Builder {

    companion object GETTER {

        const val CALLBACK_REQUEST_FIELD__CALLBACK = "dashboard_activate_token_callback"

        @JvmStatic
        fun tokenCallback(request: Request): CallbackCallable? = request.opt(CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    /**
     *  Callback function to receive the requested token on dashboard
     */
    @Suppress("UNCHECKED_CAST")
    fun tokenCallback(callback: Callback<DashboardTokenResponse>): T {
        fields[CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        // Casting this to T lets calls chain on the implementing builder type.
        return this as T
    }

}
