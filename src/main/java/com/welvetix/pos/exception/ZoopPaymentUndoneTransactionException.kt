package com.welvetix.pos.exception

class ZoopPaymentUndoneTransactionException(override val message: String = "undone transaction") : ZoopPaymentException(message)
