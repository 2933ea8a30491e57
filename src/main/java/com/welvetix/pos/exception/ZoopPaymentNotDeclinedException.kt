package com.welvetix.pos.exception

class ZoopPaymentNotDeclinedException(override val message: String = "not declined") : ZoopPaymentException(message)
