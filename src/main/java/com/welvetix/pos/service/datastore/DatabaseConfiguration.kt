/*
 * Schema version and entity classes for one database; the version defaults to 6.
 */
package com.welvetix.pos.service.datastore

import kotlin.reflect.KClass

data class DatabaseConfiguration(
        val version: Int = 6,
        val entities: MutableSet<KClass<*>> = mutableSetOf()
)
