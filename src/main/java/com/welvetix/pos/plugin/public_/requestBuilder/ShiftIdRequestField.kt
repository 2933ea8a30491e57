/*
 * Stores a nullable shift id wrapped in Data under the shiftId key and reads it back unwrapped.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface ShiftIdRequestField<T> : Builder {

    fun shiftId(value: Int?): T = this.apply {
        fields[SHIFT_ID_REQUEST_FIELD] = Data(value)
    } as T

    companion object GETTER {

        const val SHIFT_ID_REQUEST_FIELD = "shiftId"

        /**
         * For example, shiftId(7) stores Data(7) and this returns 7. After shiftId(null), with no
         * entry, or with a value that is not Data, this returns null.
         */
        @JvmStatic
        fun shiftId(request: Request) = (request.opt<Any>(SHIFT_ID_REQUEST_FIELD) as? Data)?.id
    }
}
