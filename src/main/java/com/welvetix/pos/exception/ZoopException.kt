/*
 * The root of this package's exceptions; the two-argument constructor takes the cause first but
 * hands Exception the message first.
 */
package com.welvetix.pos.exception

open class ZoopException : Exception {
    constructor() : super("unknown zoop exception")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(message, innerException)
}
