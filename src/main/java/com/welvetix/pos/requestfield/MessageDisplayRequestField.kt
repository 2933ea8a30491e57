/*
 * Carries a display message string on a request. Because the key is private, the static getter
 * here is the only shown way to read it, and it passes null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface MessageDisplayRequestField<T>: Builder {

    companion object GETTER {
        private const val MESSAGE_DISPLAY_FIELD_REQUEST__VALUE = "messageDisplay"

        @JvmStatic
        fun messageDisplay(request: Request): String? = request.opt(MESSAGE_DISPLAY_FIELD_REQUEST__VALUE, null)
    }

    fun messageDisplay(message: String): T {
        fields[MESSAGE_DISPLAY_FIELD_REQUEST__VALUE] = message
        return this as T
    }
}
