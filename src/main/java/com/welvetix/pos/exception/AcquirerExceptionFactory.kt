/*
 * Turns an acquirer's integer code into a Throwable, which may be null.
 */
package com.welvetix.pos.exception

interface AcquirerExceptionFactory {
    fun code(value: Int): Throwable?
}
