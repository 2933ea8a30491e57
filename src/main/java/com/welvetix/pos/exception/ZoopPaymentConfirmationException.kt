/*
 * A ZoopPaymentException whose message defaults to "cannot confirm payment" unless given.
 */
package com.welvetix.pos.exception

class ZoopPaymentConfirmationException(override val message: String = "cannot confirm payment") : ZoopPaymentException(message)
