package com.welvetix.pos.exception

class ZoopTimeoutException : ZoopException {
    constructor() : super("timeout")
}
