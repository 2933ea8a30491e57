/*
 * Stores a String under the "code" key of the builder's fields and reads it back from a Request
 * through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface CodeRequestField<T> : Builder {

    companion object GETTER {
        private const val CODE_FIELD_REQUEST__VALUE = "code"

        @JvmStatic
        fun code(request: Request): String? =
            request.opt(CODE_FIELD_REQUEST__VALUE, null)
    }

    fun code(value: String): T {
        fields[CODE_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
