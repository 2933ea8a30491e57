/*
 * Guard helpers that pass a fixed message to the caller's handler when a callback should not be
 * invoked.
 */
package com.welvetix.pos.service.route

import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Timeout

class ControllerUtilities {

    companion object {

        fun checkTimeout(
            timeout: Timeout,
            handler: (message: String) -> Unit
        ) {
            // Only a remaining time of exactly zero triggers the handler; nothing is thrown or
            // returned.
            if (timeout.remaining() == 0L) {
                handler("because request was timed out the callback call will be ignored")
            }
        }

        fun checkCallback(
            callback: CallbackCallable,
            handler: (message: String) -> Unit
        ) {
            if (callback.isDirty) {
                handler("trying call a dirty callback")
            }
        }
    }
}
