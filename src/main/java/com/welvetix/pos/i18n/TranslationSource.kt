/*
 * Key-to-translation lookup; null when absent, and it may throw I/O or XML parse errors.
 */
package com.welvetix.pos.i18n

import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

interface TranslationSource {
    @Throws(IOException::class, XmlPullParserException::class)
    fun get(name: String): String?
}
