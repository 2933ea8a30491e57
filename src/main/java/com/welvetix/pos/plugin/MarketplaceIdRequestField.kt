/*
 * Builder mixin that writes a marketplace id into the builder's shared fields map; the static
 * reader fetches it from a Request through opt, with an empty string as the fallback.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface MarketplaceIdRequestField<T> : Builder {


    fun marketplaceId(marketplaceId: String): T {
        fields[REQUEST_FIELD__MARKETPLACE_ID] = marketplaceId
        return this as T
    }


    companion object {
        const val REQUEST_FIELD__MARKETPLACE_ID = "marketplaceId"

        @JvmStatic
        fun marketplaceId(request: Request) =
            request.opt(REQUEST_FIELD__MARKETPLACE_ID, "")
    }
}
