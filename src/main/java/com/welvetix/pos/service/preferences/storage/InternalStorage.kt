/*
 * Persists preferences in a private SharedPreferences file that is opened once, at construction.
 * Each save opens its own editor and commits with apply, which writes asynchronously: later loads
 * on this instance see the value at once, but it may not be on disk yet. Objects are stored as
 * JSON strings through kotlinx.serialization. saveAny encodes with the serializer of the value's
 * runtime class, and loadAny decodes with the serializer of the class the caller passes.
 */
package com.welvetix.pos.service.preferences.storage

import android.content.Context
import android.content.SharedPreferences
import com.welvetix.pos.service.preferences.PreferencesStorage
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

@OptIn(InternalSerializationApi::class)
internal class InternalStorage(private val context: Context) : PreferencesStorage {
    private val filePreferencesName: String = "zoop_sdk_android_storage"

    /**
     * MODE_PRIVATE limits the file to this app, and because the file name is fixed, every instance
     * of this class in the app reads and writes the same data.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(filePreferencesName, Context.MODE_PRIVATE)

    override fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    override fun has(key: String): Boolean = sharedPreferences.contains(key)

    override fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    override fun saveLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    override fun saveFloat(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).apply()
    }

    override fun saveBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    override fun saveAny(key: String, value: Any) {
        // The value is stored as JSON text under the same key, so loadString on that key returns
        // the raw JSON. The serializer is that of the value's runtime class, as in loadAny.
        @Suppress("UNCHECKED_CAST")
        saveString(key, Json.encodeToJsonElement(value::class.serializer() as KSerializer<Any>, value).toString())
    }

    override fun loadString(key: String): String? =
        sharedPreferences.getString(key, null)

    /**
     * has is checked first, so the 0 default is never returned: a stored 0 loads as 0 and an
     * absent key loads as null. The same pattern holds for the Long, Float and Boolean loads
     * below. A key saved with another type makes getInt throw ClassCastException.
     */
    override fun loadInt(key: String): Int? =
        if (has(key)) sharedPreferences.getInt(key, 0) else null

    override fun loadLong(key: String): Long? =
        if (has(key)) sharedPreferences.getLong(key, 0) else null

    override fun loadFloat(key: String): Float? =
        if (has(key)) sharedPreferences.getFloat(key, 0f) else null

    override fun loadBoolean(key: String): Boolean? =
        if (has(key)) sharedPreferences.getBoolean(key, false) else null

    override fun loadAny(key: String, klass: KClass<*>): Any? {
        val setting = loadString(key)
            ?: return null

        // Throws if the stored text is not valid JSON for klass, for example plain text written by
        // saveString, and klass.serializer() throws for a class with no serializer.
        return Json.decodeFromString(klass.serializer(), setting)
    }
}
