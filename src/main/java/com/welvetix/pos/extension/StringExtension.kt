/*
 * Substring that returns null instead of throwing when the bounds are out of range.
 */
package com.welvetix.pos.extension

fun String.substringOrNull(start: Int, end: Int): String? {
    return runCatching {
        substring(start, end)
    }.getOrNull()
}
