/*
 * A ZoopPaymentException with the overridable default message "card without registering".
 */
package com.welvetix.pos.exception

class ZoopPaymentCardWithoutRegisteringException(override val message: String = "card without registering") : ZoopPaymentException(message)
