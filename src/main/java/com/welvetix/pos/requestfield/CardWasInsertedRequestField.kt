/*
 * Sets or reads a Boolean flag under the "cardWasInserted" key. The static getter passes false to
 * opt as the fallback and returns a non-null Boolean.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface CardWasInsertedRequestField<T> : Builder {

    companion object GETTER {
        private const val CARD_WAS_INSERTED_FIELD_REQUEST = "cardWasInserted"

        @JvmStatic
        fun cardWasInserted(request: Request): Boolean =
            request.opt(CARD_WAS_INSERTED_FIELD_REQUEST, false)
    }

    fun cardWasInserted(value: Boolean): T {
        fields[CARD_WAS_INSERTED_FIELD_REQUEST] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
