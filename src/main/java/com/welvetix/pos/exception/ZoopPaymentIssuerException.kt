package com.welvetix.pos.exception

class ZoopPaymentIssuerException(override val message: String = "issuer") : ZoopPaymentException(message)
