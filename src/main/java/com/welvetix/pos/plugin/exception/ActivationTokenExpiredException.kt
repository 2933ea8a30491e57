/*
 * Exception for an expired activation token; each constructor passes its message, cause or both to
 * ZoopException.
 */
package com.welvetix.pos.plugin.exception

import com.welvetix.pos.exception.ZoopException

class ActivationTokenExpiredException : ZoopException {
    /**
     * JvmOverloads also gives Java callers a no-argument constructor using the default message.
     */
    @JvmOverloads
    constructor(message: String = "activation token expired") : super(message)

    constructor(innerException: Throwable) : super(innerException)

    constructor(innerException: Throwable, message: String) : super(
        innerException,
        message
    )
}
