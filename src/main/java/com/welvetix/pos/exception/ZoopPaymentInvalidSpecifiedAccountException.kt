package com.welvetix.pos.exception

class ZoopPaymentInvalidSpecifiedAccountException(override val message: String = "invalid specified account") : ZoopPaymentException(message)
