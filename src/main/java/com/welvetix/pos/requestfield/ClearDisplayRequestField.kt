/*
 * Sets or reads a Boolean under the "clearDisplay" key. The static getter passes false to opt as
 * the fallback, so its result type is non-null.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ClearDisplayRequestField<T> : Builder {

    companion object GETTER {
        private const val CLEAR_DISPLAY_FIELD_REQUEST__VALUE = "clearDisplay"

        @JvmStatic
        fun clearDisplay(request: Request): Boolean =
            request.opt(CLEAR_DISPLAY_FIELD_REQUEST__VALUE, false)
    }

    fun clearDisplay(clear: Boolean): T {
        fields[CLEAR_DISPLAY_FIELD_REQUEST__VALUE] = clear
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
