/*
 * A ZoopPaymentException whose message defaults to "call for authorization" unless given.
 */
package com.welvetix.pos.exception

class ZoopPaymentCallForAuthorizationException(override val message: String = "call for authorization") : ZoopPaymentException(message)
