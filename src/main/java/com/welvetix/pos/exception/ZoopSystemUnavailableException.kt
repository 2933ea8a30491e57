package com.welvetix.pos.exception

class ZoopSystemUnavailableException : ZoopException {
    constructor(innerException: Throwable) : super(innerException, "system unavailable")
}
