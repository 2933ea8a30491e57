package com.welvetix.pos.exception

class ZoopPaymentNotAllowedTransactionInThisCycleException(override val message: String = "not allowed transaction in this cycle") : ZoopPaymentException(message)
