package com.welvetix.pos.plugin

import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Timeout

/**
 * Provide base request validations
 * */
object ControllerUtilities {

    const val LOG_CATEGORY = "ControllerUtilities"

    /**
     * Supplied [timeout] it'll check if the timeout is expired using the
     * remaining time.
     * */
    fun isTimeoutExpired(timeout: Timeout): Boolean = timeout.remaining() == 0L

    /**
     * Validate the [callback] status checking its dirty flag
     * */
    fun checkCallback(callback: CallbackCallable) = when {
        // Yields an error message for a dirty callback, or null when the callback may still be
        // invoked.
        callback.isDirty -> "trying call a dirty callback"
        else -> null
    }

}
