/*
 * Waits for one value from the user: input or cancel stores the text or null and signals the
 * timeout; getInput resets it, suspends until signalled, then returns the stored value.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.TimeoutManager

class UserInput(val type: UserInputType, private val timeoutInMilliseconds: Long = 30_000L) {
    private var input: String? = null
    private val timeout = TimeoutManager(timeoutInMilliseconds).createCoTimeout()

    fun input(input: String) {
        this.input = input
        timeout.sign()
    }

    fun cancel() {
        input = null
        timeout.sign()
    }

    suspend fun getInput(): String? {
        timeout.reset()
        timeout.waitForSignal()
        return input
    }
}
