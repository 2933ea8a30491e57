package com.welvetix.pos.exception

class ZoopPaymentSystemErrorException(override val message: String = "system error") : ZoopPaymentException(message)
