/*
 * Lets a request builder attach a callback receiving MessageData (a message type and its text),
 * which the static getter reads back from the built Request under the same key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface MessageCallbackRequestField<T>: Builder {

    companion object GETTER {
        const val MESSAGE_CALLBACK_REQUEST_FIELD__CALLBACK = "message_callback"

        @JvmStatic
        fun messageCallback(request: Request): Callback<MessageData>? = request.opt(MESSAGE_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    data class MessageData(
        val type: ApplicationMessageHandler.MessageType,
        val message: String,
    )

    fun messageCallback(callback: Callback<MessageData>): T {
        fields[MESSAGE_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        /**
         * Returns the builder itself cast to T, so setters from other field interfaces can keep
         * chaining.
         */
        return this as T
    }
}
