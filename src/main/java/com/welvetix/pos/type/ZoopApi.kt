/*
 * Reports the API version, building a new Version instance on each read.
 */
package com.welvetix.pos.type

object ZoopApi {
    val version: Version
        get() = Version("5.0", "main", "")
}
