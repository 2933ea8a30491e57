/*
 * Stores a String under the "id_token" key of the builder's fields. The static getter reads it
 * back from a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface IdTokenRequestField<T> : Builder {

    companion object GETTER {
        private const val ID_TOKEN_FIELD_REQUEST__VALUE = "id_token"

        @JvmStatic
        fun idToken(request: Request): String? =
            request.opt(ID_TOKEN_FIELD_REQUEST__VALUE, null)
    }

    fun idToken(value: String): T {
        fields[ID_TOKEN_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
