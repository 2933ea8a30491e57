/*
 * Stores a KClass under the "activity" key of the builder's fields and reads it back from a
 * Request through opt, passing null as the fallback. The setter returns the builder so calls can
 * chain.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request
import kotlin.reflect.KClass

interface ActivityRequestField<T> : Builder {

    companion object GETTER {
        private const val ACTIVITY_FIELD_REQUEST__VALUE = "activity"

        @JvmStatic
        fun activity(request: Request): KClass<*>? =
            request.opt(ACTIVITY_FIELD_REQUEST__VALUE, null)
    }

    fun activity(activity: KClass<*>): T {
        fields[ACTIVITY_FIELD_REQUEST__VALUE] = activity
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
