/*
 * Tracks one overall deadline and hands out timeouts limited to what is left of it. A manager of
 * 30000 ms asked after 12000 ms creates Timeout(18000). After expiry it creates Timeout(0), whose
 * waitForSignal throws at once.
 */
package com.welvetix.pos.type

import kotlinx.datetime.Clock

class TimeoutManager(private val milliseconds: Long) {
    private var targetTime: Long = 0L

    init {
        this.reset()
    }

    fun createTimeout(): Timeout = Timeout(this.remaining())

    fun createCoTimeout(): CoTimeout = CoTimeout(this.remaining())

    fun remaining(): Long =
        (this.targetTime - Clock.System.now().toEpochMilliseconds()).coerceAtLeast(0)

    fun reset() {
        this.targetTime = (Clock.System.now().toEpochMilliseconds() + this.milliseconds)
    }
}
