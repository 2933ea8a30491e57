/*
 * A ZoopPaymentException; its message defaults to "exceeded pin tries" unless given.
 */
package com.welvetix.pos.exception

class ZoopPaymentExceedPinTriesException(override val message: String = "exceeded pin tries") : ZoopPaymentException(message)
