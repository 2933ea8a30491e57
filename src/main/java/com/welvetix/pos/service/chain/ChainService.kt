package com.welvetix.pos.service.chain

import com.welvetix.pos.service.Service

interface ChainService : Service {
    /**
     * Adds one middleware to the processing chain.
     */
    fun use(middleware: Middleware)
}
