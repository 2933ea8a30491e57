package com.welvetix.pos.exception

/**
 * Base of the ZoopPayment* family: a payment refused or failed, carrying the text shown for it.
 */
open class ZoopPaymentException : ZoopException {
    constructor(message: String) : super(message)
}
