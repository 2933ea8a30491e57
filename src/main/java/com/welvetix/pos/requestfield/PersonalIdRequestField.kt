/*
 * Stores a personal ID string on a request builder under a public key and reads it back through
 * the static getter, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface PersonalIdRequestField<T>: Builder {

    companion object GETTER {
        const val PERSONAL_ID_REQUEST_FIELD__ID = "personal_id"

        @JvmStatic
        fun personalId(request: Request): String? = request.opt(PERSONAL_ID_REQUEST_FIELD__ID, null)
    }

    fun personalId(value: String): T {
        fields[PERSONAL_ID_REQUEST_FIELD__ID] = value
        return this as T
    }
}
