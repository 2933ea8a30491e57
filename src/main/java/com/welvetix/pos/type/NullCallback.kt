/*
 * Callback that ignores both success and failure, for callers needing no result.
 */
package com.welvetix.pos.type

internal class NullCallback<T> : Callback<T>() {
    override fun onFail(error: Throwable) {
    }

    override fun onSuccess(response: T) {
    }
}
