/*
 * Pairs an application error text with an mPOS error text.
 */
package com.welvetix.pos.service.zec.emv

data class ErrorMessage(
    val appError: String,
    val mPOSError: String
)
