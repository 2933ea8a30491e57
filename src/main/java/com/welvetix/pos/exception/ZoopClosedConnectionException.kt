/*
 * An open ZoopException for closed connections, always with the message "closed connection".
 */
package com.welvetix.pos.exception

open class ZoopClosedConnectionException : ZoopException {
    constructor() : super("closed connection")
}
