/*
 * Builders gather fields in a mutable map, then build() wraps them in a Request.
 */
package com.welvetix.pos.type

abstract class RequestBuilderBase<T> : Builder {
    override val fields = mutableMapOf<String, Any>()

    fun build() = Request(fields)
}
