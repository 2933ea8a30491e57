/*
 * Sets or reads whether a card is expected to be inserted or removed, stored under the
 * "card_detection_type" key.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface CardDetectionTypeRequestField<T> : Builder {

    companion object GETTER {
        private const val CARD_DETECTION_TYPE_REQUEST_FIELD = "card_detection_type"

        @JvmStatic
        fun cardDetectionType(request: Request): CardDetectionType? =
            request.opt(CARD_DETECTION_TYPE_REQUEST_FIELD, CardDetectionType.INSERTED)
    }

    /**
     * Nested here so that the setter and the getter share one enum.
     */
    enum class CardDetectionType {
        INSERTED, REMOVED
    }

    fun cardDetectionType(value: CardDetectionType): T {
        fields[CARD_DETECTION_TYPE_REQUEST_FIELD] = value
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
