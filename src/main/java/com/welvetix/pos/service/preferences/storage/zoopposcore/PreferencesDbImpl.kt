/*
 * Backs the PreferencesDb interface with SQLDelight: one SqlDriver serves both the transaction
 * support and the SettingQueries. The Schema creates a single Setting table whose text key is the
 * primary key.
 */
package com.welvetix.pos.service.preferences.storage.zoopposcore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.preferences.storage.PreferencesDb
import com.welvetix.pos.service.preferences.storage.SettingQueries

internal class PreferencesDbImpl(
  driver: SqlDriver
) : TransacterImpl(driver), PreferencesDb {
  public override val settingQueries: SettingQueries = SettingQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE Setting (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |    CONSTRAINT keyIsNotEmpty CHECK (LENGTH(key) > 0)
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // The schema is at version 1 and migrate runs no statements, so any version pair leaves the
    // database just as create built it.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
