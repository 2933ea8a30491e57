/*
 * Stores a free-text description under the "description" key. The static getter reads it back from
 * a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface DescriptionRequestField<T> : Builder {

    companion object GETTER {
        private const val DESCRIPTION_FIELD_REQUEST__VALUE = "description"

        @JvmStatic
        fun description(request: Request): String? =
            request.opt(DESCRIPTION_FIELD_REQUEST__VALUE, null)
    }

    fun description(value: String): T {
        fields[DESCRIPTION_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
