/*
 * Stores an Option on a request builder under the key "option" and reads it back through the
 * static getter, which passes null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Option
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface OptionRequestField<T>: Builder {

    companion object GETTER {
        const val OPTION_REQUEST_FIELD__AMOUNT = "option"

        @JvmStatic
        fun option(request: Request): Option? = request.opt(OPTION_REQUEST_FIELD__AMOUNT, null)
    }

    fun option(value: Option): T {
        fields[OPTION_REQUEST_FIELD__AMOUNT] = value
        return this as T
    }
}
