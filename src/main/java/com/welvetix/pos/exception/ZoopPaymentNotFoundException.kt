package com.welvetix.pos.exception

class ZoopPaymentNotFoundException(override val message: String = "not found") : ZoopPaymentException(message)
