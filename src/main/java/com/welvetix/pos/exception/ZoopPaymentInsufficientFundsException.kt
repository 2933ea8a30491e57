package com.welvetix.pos.exception

class ZoopPaymentInsufficientFundsException(override val message: String = "insufficient funds") : ZoopPaymentException(message)
