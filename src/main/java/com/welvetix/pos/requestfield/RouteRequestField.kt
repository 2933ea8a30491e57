/*
 * Stores a route string on a request builder under a private key, readable through the static
 * getter, which passes null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface RouteRequestField<T>: Builder {

    companion object GETTER {
        private const val ROUTE_REQUEST_FIELD__ID = "route"

        @JvmStatic
        fun route(request: Request): String? = request.opt(ROUTE_REQUEST_FIELD__ID, null)
    }

    fun route(route: String): T {
        fields[ROUTE_REQUEST_FIELD__ID] = route
        return this as T
    }
}
