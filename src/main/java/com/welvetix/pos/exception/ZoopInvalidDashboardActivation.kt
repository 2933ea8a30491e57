/*
 * Reports an invalid dashboard activation as a ZoopException; the no-argument message is "invalid
 * marketplace", and the cause and message forms forward unchanged.
 */
package com.welvetix.pos.exception

class ZoopInvalidDashboardActivation : ZoopException {
    constructor() : super("invalid marketplace")
    constructor(message: String) : super(message)
    constructor(innerException: Throwable) : super(innerException)
    constructor(innerException: Throwable, message: String) : super(innerException, message)
}
