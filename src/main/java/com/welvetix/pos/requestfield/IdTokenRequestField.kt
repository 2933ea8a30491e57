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
        // This literal must stay equal to ID_TOKEN_FIELD_REQUEST__VALUE, or idToken(request) will
        // not find the value.
        fields["id_token"] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
