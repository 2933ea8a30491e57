/*
 * Immutable pair of an application's version string and its id.
 */
package com.welvetix.pos.type

data class ApplicationData(val version: String, val id: String)
