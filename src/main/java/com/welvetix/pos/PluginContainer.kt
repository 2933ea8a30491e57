/*
 * A plugin set that keeps insertion order and supports lookup by class.
 */
package com.welvetix.pos

import com.welvetix.pos.plugin.Plugin
import kotlin.reflect.KClass

class PluginContainer : MutableSet<Plugin> by linkedSetOf() {

    /**
     * Compares exact runtime classes, so a subclass of klass never matches.
     */
    fun find(klass: KClass<*>): Plugin? {
        this.forEach {
            if (it::class == klass) return it
        }
        return null
    }

}

/**
 * Reified form of find.
 */
inline fun <reified T : Plugin> PluginContainer.find(): T? = find(T::class) as T?
