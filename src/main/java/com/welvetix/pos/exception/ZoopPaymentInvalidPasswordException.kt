package com.welvetix.pos.exception

class ZoopPaymentInvalidPasswordException(override val message: String = "invalid password") : ZoopPaymentException(message)
