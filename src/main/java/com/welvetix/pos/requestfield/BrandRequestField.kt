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
        // This literal must stay equal to BRAND_FIELD_REQUEST__VALUE, or brand(request) will not
        // find the value.
        fields["brand"] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
