package com.welvetix.pos.exception

class ZoopPaymentInvalidTransactionException(override val message: String = "invalid transaction") : ZoopPaymentException(message)
