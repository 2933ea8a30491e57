package com.welvetix.pos.exception

class ZoopPaymentTimeoutException(override val message: String = "timeout") : ZoopPaymentException(message)
