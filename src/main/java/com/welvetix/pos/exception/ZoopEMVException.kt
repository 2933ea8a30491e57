/*
 * An open base for EMV errors, with the default message "emv zoop exception"; subclasses can
 * extend it.
 */
package com.welvetix.pos.exception

open class ZoopEMVException : ZoopException {
    constructor() : super("emv zoop exception")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
