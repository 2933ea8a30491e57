/*
 * Attaches a JSON object of metadata to a request. The String overload parses text and delegates
 * to the JsonObject setter, which stores the value that the static getter reads back.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

interface MetadataRequestField<T>: Builder {

    companion object GETTER {
        const val METADATA_REQUEST_FIELD = "metadata"

        @JvmStatic
        fun metadata(request: Request): JsonObject? = request.opt(METADATA_REQUEST_FIELD, null)
    }

    fun metadata(metadata: JsonObject): T {
        fields[METADATA_REQUEST_FIELD] = metadata
        return this as T
    }

    fun metadata(metadata: String): T =
        if (metadata.isNotEmpty()) {
            // Catching Throwable turns both a syntax error and the cast failing on non-object JSON
            // such as [1] into IllegalArgumentException; "  " is not empty, so it lands here too.
            val jsonObject = try {
                Json.parseToJsonElement(metadata) as JsonObject
            } catch (e: Throwable) {
                throw IllegalArgumentException("The provided metadata string is not a valid JSON object.", e)
            }
            metadata(jsonObject)
        } else {
            // An empty string stores an empty object rather than leaving the field unset.
            metadata(JsonObject(emptyMap()))
        }
}
