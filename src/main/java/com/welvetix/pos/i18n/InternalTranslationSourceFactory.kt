/*
 * Serves translations by key from an Android XML resource, parsed into a case-insensitive map that
 * is held through a soft reference. Each get first reloads the map when it was never built or has
 * been cleared by the garbage collector. The context is held weakly, so a load throws once the
 * context is gone.
 */
package com.welvetix.pos.i18n

import android.content.Context
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.util.TreeMap

class InternalTranslationSourceFactory(private val context: WeakReference<Context>, private val resId: Int):
    TranslationSource {

    constructor(context: Context, resId: Int) : this(WeakReference(context), resId)

    /**
     * Stays null or cleared until a parse yields entries; an empty result is never cached, so an
     * empty resource is reparsed on every lookup.
     */
    private var fields: SoftReference<TreeMap<String, String>>? = null
    private val caseInsensitiveOrder = java.lang.String.CASE_INSENSITIVE_ORDER

    @Throws(IOException::class, XmlPullParserException::class)
    override fun get(name: String): String? {
        ensureFieldsAlive()
        return fields?.get()?.get(name)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun ensureFieldsAlive() {
        if (fields?.get() == null) loadFields()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun loadFields() {
        val map = TreeMap<String, String>(caseInsensitiveOrder)
        loopRead{tag, text -> map[tag] = text}
        if (!map.isEmpty()) fields = SoftReference(map)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun loopRead(reader: (tag: String, text: String) -> Unit) {
        val parser = safeContext().resources.getXml(resId)
        var tag = ""
        var text = ""
        try {
            var type = parser.eventType
            while (type != XmlPullParser.END_DOCUMENT) {
                when (type) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.TEXT      -> text = parser.text
                    XmlPullParser.END_TAG   -> {
                        // Only an end tag that matches the last start tag stores a pair, so
                        // <title>Menu</title> maps title to Menu, while a parent's end tag finds
                        // the tag already reset to "" and stores nothing.
                        if (tag.equals(parser.name, true))
                            reader(tag, text)
                        tag = ""
                    }
                }

                type = parser.next()
            }
        } finally {
            parser.close()
        }
    }

    private fun safeContext(): Context {
        throwsIfContextUnavailable()
        return context.get()!!
    }

    private fun throwsIfContextUnavailable() {
        if (context.get() == null)
            throw Exception("android's context no more available in translation source")
    }
}
