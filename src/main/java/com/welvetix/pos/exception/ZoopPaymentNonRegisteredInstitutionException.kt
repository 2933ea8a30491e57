package com.welvetix.pos.exception

class ZoopPaymentNonRegisteredInstitutionException(override val message: String = "non registered institution") : ZoopPaymentException(message)
