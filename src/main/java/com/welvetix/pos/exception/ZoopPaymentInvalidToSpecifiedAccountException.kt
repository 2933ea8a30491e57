package com.welvetix.pos.exception

class ZoopPaymentInvalidToSpecifiedAccountException(override val message: String = "invalid to specified account") : ZoopPaymentException(message)
