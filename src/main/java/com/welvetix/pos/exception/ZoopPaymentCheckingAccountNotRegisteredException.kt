/*
 * A ZoopPaymentException; the message defaults to "checking account not registered".
 */
package com.welvetix.pos.exception

class ZoopPaymentCheckingAccountNotRegisteredException(override val message: String = "checking account not registered") : ZoopPaymentException(message)
