/*
 * Stores a timeout as a Long on a request builder and reads it back through the static getter,
 * which passes null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface TimeoutRequestField<T>: Builder {

    companion object GETTER {
        const val TIMEOUT_REQUEST_FIELD__TIME = "timeout"

        @JvmStatic
        fun timeout(request: Request): Long? = request.opt(TIMEOUT_REQUEST_FIELD__TIME, null)
    }

    fun timeout(time: Long): T {
        fields[TIMEOUT_REQUEST_FIELD__TIME] = time
        return this as T
    }
}
