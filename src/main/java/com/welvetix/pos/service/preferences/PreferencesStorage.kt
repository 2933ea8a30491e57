/*
 * Backing-store contract that mirrors PreferencesService method for method, so
 * InternalPreferencesService can delegate each call directly to InternalStorage (persistent) or
 * MemoryStorage (in a map).
 */
package com.welvetix.pos.service.preferences

import kotlin.reflect.KClass

internal interface PreferencesStorage {
    fun has(key: String) : Boolean

    fun saveString(key: String, value: String)

    fun saveInt(key: String, value: Int)

    fun saveLong(key: String, value: Long)

    fun saveFloat(key: String, value: Float)

    fun saveBoolean(key: String, value: Boolean)

    fun saveAny(key: String, value: Any)

    fun loadString(key: String) : String?

    fun loadInt(key: String) : Int?

    fun loadLong(key: String) : Long?

    fun loadFloat(key: String) : Float?

    fun loadBoolean(key: String) : Boolean?

    fun loadAny(key: String, klass: KClass<*>) : Any?

    fun remove(key: String)
}
