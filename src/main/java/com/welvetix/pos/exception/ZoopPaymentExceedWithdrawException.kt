package com.welvetix.pos.exception

class ZoopPaymentExceedWithdrawException(override val message: String = "exceed withdraw") : ZoopPaymentException(message)
