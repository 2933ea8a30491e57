/*
 * Holds one setting as a key and its value, both text.
 */
package com.welvetix.pos.service.preferences.storage

public data class Setting(
    public val key: String,
    public val value_: String,
)
