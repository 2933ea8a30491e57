/*
 * Lets a builder store a user-input callback under a fixed key. The static getter returns the
 * stored value typed as CallbackCallable rather than Callback<UserInput>.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.UserInput
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface UserInputCallbackRequestField<T> : Builder {

    companion object GETTER {
        const val USER_INPUT_CALLBACK_REQUEST_FIELD = "user_input_callback"

        @JvmStatic
        fun userInputCallback(request: Request): CallbackCallable? {
            return request.opt(USER_INPUT_CALLBACK_REQUEST_FIELD)
        }
    }

    /**
     * Overwrites any callback already stored under this key and returns the builder for chaining.
     */
    fun userInputCallback(callback: Callback<UserInput>): T {
        fields[USER_INPUT_CALLBACK_REQUEST_FIELD] = callback
        return this as T
    }
}
