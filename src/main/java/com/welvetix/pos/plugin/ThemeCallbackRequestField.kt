/*
 * Builder mixin that stores a theme callback in the fields map under a fixed key; the static
 * reader fetches it from a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface ThemeCallbackRequestField<T> : Builder {


    fun themeCallback(callback: Callback<DashboardThemeResponse>): T {
        fields[CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }


    companion object {
        const val CALLBACK_REQUEST_FIELD__CALLBACK = "dashboard_theme_callback"

        @JvmStatic
        fun themeCallback(request: Request) =
            request.opt<CallbackCallable?>(CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }
}
