/*
 * Stores a String under the "error_description" key. It is kept apart from the "error" key, and
 * the getter reads it back through opt with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ErrorDescriptionRequestField<T> : Builder {

    companion object GETTER {
        private const val ERROR_DESCRIPTION_FIELD_REQUEST__VALUE = "error_description"

        @JvmStatic
        fun errorDescription(request: Request): String? =
            request.opt(ERROR_DESCRIPTION_FIELD_REQUEST__VALUE, null)
    }

    fun errorDescription(value: String): T {
        fields[ERROR_DESCRIPTION_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
