package com.welvetix.pos.exception

class ZoopPaymentInvalidEstablishmentException(override val message: String = "invalid establishment") : ZoopPaymentException(message)
