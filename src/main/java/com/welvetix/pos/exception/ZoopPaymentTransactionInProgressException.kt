package com.welvetix.pos.exception

class ZoopPaymentTransactionInProgressException(override val message: String = "transaction in progress") : ZoopPaymentException(message)
