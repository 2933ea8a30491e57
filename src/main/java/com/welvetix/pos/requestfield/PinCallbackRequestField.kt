/*
 * Lets a request builder attach a callback for PIN events, each delivered as PinData wrapping a
 * Terminal.PinEventHandler.EventType. The static getter retrieves the callback from the built
 * Request by the same key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface PinCallbackRequestField<T>: Builder {

    companion object GETTER {
        const val PIN_CALLBACK_REQUEST_FIELD__CALLBACK = "pin_callback"

        @JvmStatic
        fun pinCallback(request: Request): Callback<PinData>? = request.opt(PIN_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    data class PinData(
        val type: Terminal.PinEventHandler.EventType,
    )

    fun pinCallback(callback: Callback<PinData>): T {
        fields[PIN_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }
}
