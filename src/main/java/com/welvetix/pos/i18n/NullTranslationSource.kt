/*
 * Fallback that echoes the key in braces, so "title" gives "{title}".
 */
package com.welvetix.pos.i18n

class NullTranslationSource: TranslationSource {
    override fun get(name: String) = "{$name}"
}
