/*
 * Base node of a singly linked middleware chain. A handler calls next to pass the context onward;
 * at the tail, next returns null.
 */
package com.welvetix.pos.service.chain

abstract class Middleware {

    private var next: Middleware? = null

    fun setNext(next: Middleware?) {
        this.next = next
    }

    suspend fun next(context: MiddlewareContext): Unit? {
        return next?.handle(context)
    }

    abstract suspend fun handle(context: MiddlewareContext)
}
