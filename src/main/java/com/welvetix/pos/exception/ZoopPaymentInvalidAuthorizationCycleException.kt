package com.welvetix.pos.exception

class ZoopPaymentInvalidAuthorizationCycleException(override val message: String = "invalid authorization cycle") : ZoopPaymentException(message)
