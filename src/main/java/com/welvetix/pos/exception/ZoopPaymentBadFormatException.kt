/*
 * A ZoopPaymentException with the overridable default message "bad format".
 */
package com.welvetix.pos.exception

class ZoopPaymentBadFormatException(override val message: String = "bad format") : ZoopPaymentException(message)
