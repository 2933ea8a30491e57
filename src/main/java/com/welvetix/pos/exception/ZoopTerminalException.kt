package com.welvetix.pos.exception

/**
 * Open so terminal failures (e.g. an aborted card reading) can subclass it.
 */
open class ZoopTerminalException : ZoopException {
    constructor(message: String) : super(message)
}
