package com.welvetix.pos.exception

class ZoopPaymentInvalidCryptographyKeyException(override val message: String = "invalid cryptography key") : ZoopPaymentException(message)
