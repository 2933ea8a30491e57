/*
 * A ZoopPaymentException; its message defaults to "payment Error" unless one is passed.
 */
package com.welvetix.pos.exception

class ZoopPaymentErrorException(override val message: String = "payment Error") : ZoopPaymentException(message)
