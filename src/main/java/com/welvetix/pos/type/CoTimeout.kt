/*
 * Holds a deadline set milliseconds after creation or reset, and lets a coroutine poll until
 * sign() is called or time runs out; reset moves the deadline but keeps any signal.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.utils.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

class CoTimeout(private val milliseconds: Long) {
    private val signed = AtomicBoolean(false)
    private var targetTime: Long = 0

    var intervalInMilliseconds: Long = 250

    init {
        reset()
    }

    fun sign() {
        signed.compareAndSet(false, true)
    }

    fun remaining(): Long {
        return (targetTime - Clock.System.now().toEpochMilliseconds()).coerceAtLeast(0)
    }

    fun expired() = remaining() == 0L

    suspend fun waitForSignal() {
        // Throws at once if at most one interval remains, e.g. 200 ms left with the 250 ms
        // default.
        if (remaining() <= intervalInMilliseconds) {
            throw ZoopTimeoutException()
        }

        do {
            delay(intervalInMilliseconds.coerceAtLeast(50))
        } while (!signed.get() && !expired())

        if (remaining() == 0L) throw ZoopTimeoutException()
    }

    fun reset() {
        targetTime = Clock.System.now().toEpochMilliseconds() + milliseconds
    }
}
