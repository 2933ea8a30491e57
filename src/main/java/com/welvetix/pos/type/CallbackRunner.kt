/*
 * Strategy deciding where and when a callback's work runs.
 */
package com.welvetix.pos.type

fun interface CallbackRunner {
    fun run(work: () -> Unit)
}
