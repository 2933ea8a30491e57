/*
 * Stores a String under the "error" key and reads it back from a Request through opt, with null as
 * the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ErrorRequestField<T> : Builder {

    companion object GETTER {
        private const val ERROR_FIELD_REQUEST__VALUE = "error"

        @JvmStatic
        fun error(request: Request): String? =
            request.opt(ERROR_FIELD_REQUEST__VALUE, null)
    }

    fun error(value: String): T {
        fields[ERROR_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
