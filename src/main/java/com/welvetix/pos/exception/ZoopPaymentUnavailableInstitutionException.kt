package com.welvetix.pos.exception

class ZoopPaymentUnavailableInstitutionException(override val message: String = "unavailable institution") : ZoopPaymentException(message)
