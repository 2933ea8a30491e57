/*
 * Extends ZoopTerminalException, not ZoopPaymentException; its default message is "card reading
 * abort".
 */
package com.welvetix.pos.exception

class ZoopPaymentCardReadingAbortException(override val message: String = "card reading abort") : ZoopTerminalException(message)
