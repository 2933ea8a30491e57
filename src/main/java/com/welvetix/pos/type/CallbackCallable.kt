/*
 * Event contract that callbacks implement so they can chain and forward events.
 */
package com.welvetix.pos.type

interface CallbackCallable {
    fun start()
    fun success(response: Any)
    fun notify(response: Any)
    fun fail(error: Throwable)
    fun complete()
    fun next(callable: CallbackCallable): CallbackCallable
    val isDirty: Boolean
}
