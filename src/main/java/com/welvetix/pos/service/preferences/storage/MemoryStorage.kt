/*
 * Keeps preferences in a plain map, either passed in or created empty, with no persistence and no
 * locking. Every save simply overwrites the entry, so a key holds one value of any type, and the
 * typed loads filter by type.
 */
package com.welvetix.pos.service.preferences.storage

import com.welvetix.pos.service.preferences.PreferencesStorage
import kotlin.reflect.KClass

internal class MemoryStorage(private val storage : MutableMap<String, Any> = mutableMapOf()) : PreferencesStorage {

    override fun has(key: String): Boolean = storage.containsKey(key)

    override fun saveString(key: String, value: String) {
        storage[key] = value
    }

    override fun saveInt(key: String, value: Int) {
        storage[key] = value
    }

    override fun saveLong(key: String, value: Long) {
        storage[key] = value
    }

    override fun saveFloat(key: String, value: Float) {
        storage[key] = value
    }

    override fun saveBoolean(key: String, value: Boolean) {
        storage[key] = value
    }

    override fun saveAny(key: String, value: Any) {
        storage[key] = value
    }

    /**
     * The as? casts return null for a value of the wrong type instead of throwing. For example,
     * after saveInt("a", 1), loadString("a") is null while has("a") is true.
     */
    override fun loadString(key: String): String? =
        storage[key] as? String

    override fun loadInt(key: String): Int? =
        storage[key] as? Int

    override fun loadLong(key: String): Long? =
        storage[key] as? Long

    override fun loadFloat(key: String): Float? =
        storage[key] as? Float

    override fun loadBoolean(key: String): Boolean? =
        storage[key] as? Boolean

    /**
     * klass is ignored and the stored object comes back as is, unlike InternalStorage, which
     * decodes JSON. A value saved with saveString is returned as that String.
     */
    override fun loadAny(key: String, klass: KClass<*>): Any? =
        storage[key]

    override fun remove(key: String) {
        storage.remove(key)
    }
}
