package com.welvetix.pos.exception

class ZoopPaymentExpiredCardException(override val message: String = "expired card") : ZoopPaymentException(message)
