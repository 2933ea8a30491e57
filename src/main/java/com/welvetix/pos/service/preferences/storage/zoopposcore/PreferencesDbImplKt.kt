/*
 * Extensions on the PreferencesDb class reference expose its SQLDelight schema and build a
 * PreferencesDbImpl over a given driver, so callers need only the interface.
 */
package com.welvetix.pos.service.preferences.storage.zoopposcore

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.preferences.storage.PreferencesDb

import kotlin.reflect.KClass

internal val KClass<PreferencesDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PreferencesDbImpl.Schema

internal fun KClass<PreferencesDb>.newInstance(driver: SqlDriver): PreferencesDb =
    PreferencesDbImpl(driver)
