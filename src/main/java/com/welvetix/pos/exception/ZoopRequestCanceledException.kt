package com.welvetix.pos.exception

class ZoopRequestCanceledException : ZoopException {
    constructor() : super("request canceled")
}
