/*
 * Stores a serial number string on a request builder. Unlike the neighbouring getters, the static
 * reader passes an empty string instead of null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface SerialNumberRequestField<T>: Builder {

    companion object GETTER {
        private const val SERIAL_NUMBER_FIELD_REQUEST = "serialNumber"

        @JvmStatic
        fun serialNumber(request: Request): String? = request.opt(SERIAL_NUMBER_FIELD_REQUEST, "")
    }

    fun serialNumber(value: String): T {
        fields[SERIAL_NUMBER_FIELD_REQUEST] = value
        return this as T
    }
}
