/*
 * A ZoopPaymentException with the overridable default message "exceeded password tries".
 */
package com.welvetix.pos.exception

class ZoopPaymentExceedPasswordTriesException(override val message: String = "exceeded password tries") : ZoopPaymentException(message)
