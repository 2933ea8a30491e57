package com.welvetix.pos.exception

class ZoopPaymentStolenCardException(override val message: String = "stolen card") : ZoopPaymentException(message)
