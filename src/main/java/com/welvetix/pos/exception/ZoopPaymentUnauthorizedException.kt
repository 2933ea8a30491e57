package com.welvetix.pos.exception

class ZoopPaymentUnauthorizedException(override val message: String = "unauthorized") : ZoopPaymentException(message)
