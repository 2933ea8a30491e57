/*
 * Stores a String under the "error_uri" key of the builder's fields. The static getter reads it
 * back from a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ErrorUriRequestField<T> : Builder {

    companion object GETTER {
        private const val ERROR_URI_FIELD_REQUEST__VALUE = "error_uri"

        @JvmStatic
        fun errorUri(request: Request): String? =
            request.opt(ERROR_URI_FIELD_REQUEST__VALUE, null)
    }

    fun errorUri(value: String): T {
        fields[ERROR_URI_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
