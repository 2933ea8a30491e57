/*
 * Stores a brand String under the "brand" key of the builder's fields. The static getter reads it
 * back from a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface BrandRequestField<T> : Builder {

    companion object GETTER {
        private const val BRAND_FIELD_REQUEST__VALUE = "brand"

        @JvmStatic
        fun brand(request: Request): String? =
            request.opt(BRAND_FIELD_REQUEST__VALUE, null)
    }

    fun brand(value: String): T {
        fields[BRAND_FIELD_REQUEST__VALUE] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
