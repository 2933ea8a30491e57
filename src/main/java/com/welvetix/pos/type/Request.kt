/*
 * Carries a map of named request fields with typed accessors, plus a cancellation flag raised by
 * cancel() and checked by work through the shared CancellationToken.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.utils.AtomicBoolean

class Request(
    private val fields: Map<String, Any> = mapOf()
) {
    private val cancelFlag = AtomicBoolean(false)

    val cancellationToken = CancellationToken(this)

    class CancellationToken(private val request: Request) {
        fun isCancelRequested() = request.isCancelRequested

        val inProgress
            get() = !isCancelRequested()

        // Once cancel has been called, throws the supplied exception, or
        // ZoopRequestCanceledException when it yields null.
        fun checkpoint(exception: () -> Throwable? = { null }) {
            if (!inProgress) {
                throw exception() ?: ZoopRequestCanceledException()
            }
        }
    }

    val isCancelRequested
        get() = cancelFlag.get()

    fun has(name: String) = fields.containsKey(name)

    /**
     * Throws NullPointerException when the name is missing; the cast to T is unchecked.
     */
    fun <T> get(name: String) = fields[name]!! as T

    fun <T> opt(name: String, or: T) =
        if (has(name)) get<T>(name) else or

    fun <T> opt(name: String): T? = opt(name, null)

    fun dump(): String = fields.toString()

    override fun toString() = dump()

    fun cancel() {
        cancelFlag.set(true)
    }
}
