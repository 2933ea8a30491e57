package com.welvetix.pos.exception

class ZoopPaymentLostCardException(override val message: String = "lost card") : ZoopPaymentException(message)
