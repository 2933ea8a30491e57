package com.welvetix.pos.exception

class ZoopPaymentRedoTransactionException(override val message: String = "redo transaction") : ZoopPaymentException(message)
