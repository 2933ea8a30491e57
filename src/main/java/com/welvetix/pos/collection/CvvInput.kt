/*
 * Passes a CVV to a suspending reader: inputCvv stores it and cancel clears it, each then
 * signalling, while getCVV waits for that signal before returning the stored value.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.TimeoutManager

class CvvInput(private val timeoutInMilliseconds: Long = 30_000L) {

    private var cvv : String? = null

    private val timeout = TimeoutManager(timeoutInMilliseconds).createCoTimeout()

    fun inputCvv(data: String ) {
        // Stored before signalling so that a waiting getCVV reads the new value.
        this.cvv = data
        timeout.sign()
    }

    fun cancel() {
        cvv = null
        timeout.sign()
    }

    suspend fun getCVV(): String? {
        timeout.waitForSignal()
        return this.cvv
    }
}
