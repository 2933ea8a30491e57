/*
 * Stores a reference ID string on a request builder under a public key, and the static getter
 * reads it back with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface ReferenceIdRequestField<T>: Builder {

    companion object GETTER {
        const val REFERENCE_ID_REQUEST_FIELD__ID = "reference_id"

        @JvmStatic
        fun referenceId(request: Request): String? = request.opt(REFERENCE_ID_REQUEST_FIELD__ID, null)
    }

    fun referenceId(id: String): T {
        fields[REFERENCE_ID_REQUEST_FIELD__ID] = id
        return this as T
    }
}
