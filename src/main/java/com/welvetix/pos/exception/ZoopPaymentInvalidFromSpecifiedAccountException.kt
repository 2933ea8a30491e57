package com.welvetix.pos.exception

class ZoopPaymentInvalidFromSpecifiedAccountException(override val message: String = "invalid from specified account") : ZoopPaymentException(message)
