package com.welvetix.pos.service.preferences.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun select(key: String): Query<Setting> = SelectQuery(key) { cursor ->
    Setting(cursor.getString(0)!!, cursor.getString(1)!!)
  }

  /**
   * A setting stored again under the same key replaces the old value.
   */
  public fun insert(key: String, value_: String) {
    driver.execute(null, "INSERT OR REPLACE INTO Setting (key, value) VALUES (?, ?)", 2) {
      bindString(0, key)
      bindString(1, value_)
    }
    notifyQueries(0) { emit -> emit("Setting") }
  }

  public fun remove(key: String) {
    driver.execute(null, "DELETE FROM Setting WHERE key == ?", 1) {
      bindString(0, key)
    }
    notifyQueries(0) { emit -> emit("Setting") }
  }

  private inner class SelectQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Setting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, "SELECT key, value FROM Setting WHERE key == ?", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Setting.sq:select"
  }
}
