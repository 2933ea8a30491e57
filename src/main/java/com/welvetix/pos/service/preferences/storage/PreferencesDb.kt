/*
 * Database entry point: its companion gets the schema and builds instances through the schema and
 * newInstance extensions on its KClass. Callers therefore write PreferencesDb(driver) and run
 * settingQueries inside Transacter transactions.
 */
package com.welvetix.pos.service.preferences.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.welvetix.pos.service.preferences.storage.zoopposcore.schema
import com.welvetix.pos.service.preferences.storage.zoopposcore.newInstance

interface PreferencesDb : Transacter {
    val settingQueries: SettingQueries

    companion object {

        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = PreferencesDb::class.schema

        operator fun invoke(
            driver: SqlDriver,
        ): PreferencesDb = PreferencesDb::class.newInstance(driver)
    }
}
