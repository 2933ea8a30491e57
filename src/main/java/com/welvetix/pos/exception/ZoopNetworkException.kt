/*
 * Reports a network failure as a ZoopException; when no message is given, it is "connection fail".
 */
package com.welvetix.pos.exception

class ZoopNetworkException : ZoopException {
    constructor() : super("connection fail")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
