package com.welvetix.pos.exception

class ZoopPaymentNotAllowedTransactionTypeForThisCardException(override val message: String = "not allowed transaction type for this card") : ZoopPaymentException(message)
