/*
 * Signals an aborted operation as a ZoopException; without arguments the message is "abort".
 */
package com.welvetix.pos.exception

class ZoopAbortException : ZoopException {
    constructor() : super("abort")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
