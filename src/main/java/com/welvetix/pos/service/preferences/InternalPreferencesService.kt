/*
 * Gives the rest of the program preferences by handing every call, unchanged, to the
 * PreferencesStorage passed to the constructor. The storage could be InternalStorage, which keeps
 * data in SharedPreferences, or MemoryStorage, which keeps it in a map. This class keeps no state
 * of its own. So whether a missing key or a type mismatch returns null, a default or an exception
 * is decided entirely by that storage.
 */
package com.welvetix.pos.service.preferences

import kotlin.reflect.KClass

internal class InternalPreferencesService(private val preferencesStorage: PreferencesStorage) : PreferencesService {

    override fun has(key: String): Boolean = preferencesStorage.has(key)

    override fun saveString(key: String, value: String) = preferencesStorage.saveString(key, value)

    override fun saveInt(key: String, value: Int) = preferencesStorage.saveInt(key, value)

    override fun saveLong(key: String, value: Long) = preferencesStorage.saveLong(key, value)

    override fun saveFloat(key: String, value: Float) = preferencesStorage.saveFloat(key, value)

    override fun saveBoolean(key: String, value: Boolean) = preferencesStorage.saveBoolean(key, value)

    override fun saveAny(key: String, value: Any) = preferencesStorage.saveAny(key, value)

    override fun loadString(key: String): String? = preferencesStorage.loadString(key)

    override fun loadInt(key: String): Int? = preferencesStorage.loadInt(key)

    override fun loadLong(key: String): Long? = preferencesStorage.loadLong(key)

    override fun loadFloat(key: String): Float? = preferencesStorage.loadFloat(key)

    override fun loadBoolean(key: String): Boolean? = preferencesStorage.loadBoolean(key)

    /**
     * klass is only passed through: MemoryStorage ignores it, while InternalStorage uses it to
     * choose the JSON serializer for decoding.
     */
    override fun loadAny(key: String, klass: KClass<*>): Any? =
        preferencesStorage.loadAny(key, klass)

    override fun remove(key: String) = preferencesStorage.remove(key)
}
