package com.welvetix.pos.exception

class ZoopPaymentInvalidTransactionValueException(override val message: String = "invalid transaction value") : ZoopPaymentException(message)
