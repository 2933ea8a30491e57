/*
 * Contract for builders that gather named values in a mutable map.
 */
package com.welvetix.pos.type

interface Builder {
    val fields: MutableMap<String, Any>
}
