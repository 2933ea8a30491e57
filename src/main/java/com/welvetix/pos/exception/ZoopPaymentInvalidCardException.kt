package com.welvetix.pos.exception

class ZoopPaymentInvalidCardException(override val message: String = "invalid card") : ZoopPaymentException(message)
