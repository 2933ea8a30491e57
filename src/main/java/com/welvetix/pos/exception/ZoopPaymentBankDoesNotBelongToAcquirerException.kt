/*
 * A ZoopPaymentException; the message defaults to "bank does not belong to acquirer".
 */
package com.welvetix.pos.exception

class ZoopPaymentBankDoesNotBelongToAcquirerException(override val message: String = "bank does not belong to acquirer") : ZoopPaymentException(message)
