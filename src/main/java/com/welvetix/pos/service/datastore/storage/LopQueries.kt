package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * LOPEntity rows are keyed by id, which holds the terminal serial number.
 */
public class LopQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  internal fun selectFor(id: String): Query<LOPEntity> = SelectForQuery(id) { cursor ->
    LOPEntity(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!, cursor.getLong(4)!!)
  }

  internal fun insert(LOPEntity: LOPEntity) {
    // A row with the same id is replaced.
    driver.execute(null, """
        |INSERT OR REPLACE INTO LOPEntity (id, creditProducts, creditProductsLength, debitProducts, debitProductsLength)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, LOPEntity.id)
          bindString(1, LOPEntity.creditProducts)
          bindLong(2, LOPEntity.creditProductsLength)
          bindString(3, LOPEntity.debitProducts)
          bindLong(4, LOPEntity.debitProductsLength)
        }
    notifyQueries(0) { emit -> emit("LOPEntity") }
  }

  /**
   * A null id deletes every row.
   */
  public fun removeAll(id: String?) {
    driver.execute(null, "DELETE FROM LOPEntity WHERE (? ISNULL OR id == ?)", 2) {
      bindString(0, id)
      bindString(1, id)
    }
    notifyQueries(0) { emit -> emit("LOPEntity") }
  }

  private inner class SelectForQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LOPEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LOPEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, "SELECT * FROM LOPEntity WHERE id == ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Lop.sq:selectFor"
  }
}
