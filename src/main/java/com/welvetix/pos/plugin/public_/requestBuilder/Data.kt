/*
 * Holder that lets ShiftIdRequestField store a nullable shift id as a non-null entry.
 */
package com.welvetix.pos.plugin.public_.requestBuilder

internal data class Data(val id: Int?)
