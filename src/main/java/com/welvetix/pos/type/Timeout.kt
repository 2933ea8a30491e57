/*
 * Lets one thread block until another signals or a deadline passes. The deadline is fixed at
 * creation as now plus the given milliseconds. sign() adds a permit to a semaphore that starts
 * with none, and waitForSignal() consumes one permit or throws ZoopTimeoutException once the
 * deadline is reached. Signals sent before a wait are kept, so sign and wait may come in either
 * order.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopTimeoutException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock

class Timeout(private val milliseconds: Long) {
    private var targetTime: Long = 0L
    internal val sync = Semaphore(0)

    init {
        this.reset()
    }

    fun sign() {
        this.sync.release()
    }

    /**
     * Milliseconds left until the deadline, clamped at zero. For 5000 ms created at epoch 1000, a
     * call at 5500 gives 500 and a call at 7000 gives 0.
     */
    fun remaining(): Long =
        (this.targetTime - Clock.System.now().toEpochMilliseconds()).coerceAtLeast(0)

    fun expired(): Boolean = this.remaining() == 0L

    /**
     * Blocks the calling thread through runBlocking until one permit is taken.
     */
    fun waitForSignal() {
        if (this.remaining() == 0L) throw ZoopTimeoutException()

        // Times out when no signal arrives in the remaining time or waiting fails
        val hasTimedOut: Boolean = runBlocking {
            try {
                withTimeoutOrNull(this@Timeout.remaining()) {
                    this@Timeout.sync.acquirePermits(1)
                } == null
            } catch (e: Throwable) {
                true
            }
        }

        if (hasTimedOut) throw ZoopTimeoutException()
    }

    // Acquires the given number of permits one by one, without releasing them
    suspend fun Semaphore.acquirePermits(permits: Int): List<Unit> = List(permits) { acquire() }

    /**
     * Moves the deadline to now plus the original duration, while any permits already stored are
     * kept.
     */
    fun reset() {
        this.targetTime = (Clock.System.now().toEpochMilliseconds() + this.milliseconds)
    }
}
