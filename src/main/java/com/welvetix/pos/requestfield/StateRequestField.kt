/*
 * Stores a state string on a request builder under a private key, readable through the static
 * getter, which passes null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface StateRequestField<T>: Builder {

    companion object GETTER {
        private const val STATE_FIELD_REQUEST__VALUE = "state"

        @JvmStatic
        fun state(request: Request): String? = request.opt(STATE_FIELD_REQUEST__VALUE, null)
    }

    fun state(value: String): T {
        fields[STATE_FIELD_REQUEST__VALUE] = value
        return this as T
    }
}
