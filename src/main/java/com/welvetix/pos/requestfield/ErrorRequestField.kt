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
        // This literal must stay equal to ERROR_FIELD_REQUEST__VALUE, or error(request) will not
        // find the value.
        fields["error"] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
