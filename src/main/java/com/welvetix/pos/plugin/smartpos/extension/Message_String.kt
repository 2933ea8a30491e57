/*
 * Returns true for empty text, or for text containing either phrase in any letter case.
 */
package com.welvetix.pos.plugin.smartpos.extension

fun String.shouldSkipMessage(): Boolean =
    this.isEmpty()
    || this.contains("aguarde a senha", true)
    || this.contains("VALOR:", true)
