/*
 * A ZoopPaymentException whose message defaults to "account closing" unless one is passed.
 */
package com.welvetix.pos.exception

class ZoopPaymentAccountClosingException(override val message: String = "account closing") : ZoopPaymentException(message)
