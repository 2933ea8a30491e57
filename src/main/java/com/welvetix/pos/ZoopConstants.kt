/*
 * Shared internal constants, currently holding the logging category name.
 */
package com.welvetix.pos

internal object ZoopConstants {

    const val LOG_CATEGORY = "ZoopCore"
}
