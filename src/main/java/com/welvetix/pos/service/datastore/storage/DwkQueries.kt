package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * DWKEntity rows are keyed by id, which holds the terminal serial number.
 */
public class DwkQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  internal fun selectFor(id: String): Query<DWKEntity> = SelectForQuery(id) { cursor ->
    DWKEntity(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!)
  }

  internal fun insert(DWKEntity: DWKEntity) {
    // A row with the same id is replaced.
    driver.execute(null, """
        |INSERT OR REPLACE INTO DWKEntity (id, encryptionMode, publicKey, publicKeyExponent)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, DWKEntity.id)
          bindLong(1, DWKEntity.encryptionMode)
          bindString(2, DWKEntity.publicKey)
          bindString(3, DWKEntity.publicKeyExponent)
        }
    notifyQueries(0) { emit -> emit("DWKEntity") }
  }

  /**
   * A null id deletes every row.
   */
  public fun removeAll(id: String?) {
    driver.execute(null, "DELETE FROM DWKEntity WHERE (? ISNULL OR id == ?)", 2) {
      bindString(0, id)
      bindString(1, id)
    }
    notifyQueries(0) { emit -> emit("DWKEntity") }
  }

  private inner class SelectForQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DWKEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DWKEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, "SELECT * FROM DWKEntity WHERE id == ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Dwk.sq:selectFor"
  }
}
