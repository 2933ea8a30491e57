/*
 * A ZoopPaymentException with the overridable default message "consult card issuer".
 */
package com.welvetix.pos.exception

class ZoopPaymentConsultCardIssuerException(override val message: String = "consult card issuer") : ZoopPaymentException(message)
