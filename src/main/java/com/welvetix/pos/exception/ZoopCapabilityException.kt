/*
 * Signals a capability failure as a ZoopException; each constructor forwards to ZoopException, and
 * without arguments the message is "capability exception".
 */
package com.welvetix.pos.exception

class ZoopCapabilityException : ZoopException {
    constructor() : super("capability exception")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
