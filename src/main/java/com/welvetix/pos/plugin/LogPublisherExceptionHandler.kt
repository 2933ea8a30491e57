/*
 * Coroutine exception handler registered under whatever key the caller passes in; each exception
 * that reaches it is only printed as a stack trace, and nothing is rethrown.
 */
package com.welvetix.pos.plugin

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class LogPublisherExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
    }
}
