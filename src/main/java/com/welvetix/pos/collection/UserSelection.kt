/*
 * Waits for a choice from items: select or cancel stores the item or null and signals the timeout;
 * getSelected resets it, suspends until signalled, then returns the stored item.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.TimeoutManager

class UserSelection<T>(val items: Iterable<T>, private val timeoutInMilliseconds: Long = 30_000L) {
    private var selectedItem: T? = null
    private val timeout = TimeoutManager(timeoutInMilliseconds).createCoTimeout()

    fun select(item: T) {
        selectedItem = item
        timeout.sign()
    }

    fun cancel() {
        selectedItem = null
        timeout.sign()
    }

    suspend fun getSelected(): T? {
        timeout.reset()
        timeout.waitForSignal()
        return selectedItem
    }
}
