package com.welvetix.pos.exception

class ZoopUnavailableConnectivityException : ZoopException {
    constructor() : super("unavailable connectivity")
}
