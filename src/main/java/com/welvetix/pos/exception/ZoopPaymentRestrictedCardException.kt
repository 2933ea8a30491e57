package com.welvetix.pos.exception

class ZoopPaymentRestrictedCardException(override val message: String = "restricted card") : ZoopPaymentException(message)
