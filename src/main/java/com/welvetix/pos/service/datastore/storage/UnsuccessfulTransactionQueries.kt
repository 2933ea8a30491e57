package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class UnsuccessfulTransactionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A null serialNumber returns the rows of every serial.
   */
  public fun selectAll(serialNumber: String?): Query<PosUnsuccessfulTransaction> =
      SelectAllQuery(serialNumber) { cursor ->
    PosUnsuccessfulTransaction(cursor.getLong(0)!!, cursor.getLong(1), cursor.getLong(2),
        cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
        cursor.getString(7), cursor.getString(8))
  }

  /**
   * A null serialNumber deletes every row.
   */
  public fun removeAll(serialNumber: String?) {
    driver.execute(null, "DELETE FROM posUnsuccessfulTransaction WHERE (? ISNULL OR serialNumber == ?)", 2) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }
    notifyQueries(0) { emit -> emit("posUnsuccessfulTransaction") }
  }

  private inner class SelectAllQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posUnsuccessfulTransaction", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posUnsuccessfulTransaction", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM posUnsuccessfulTransaction
    |WHERE (? ISNULL OR serialNumber == ?)
    """.trimMargin(), mapper, 2) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }

    override fun toString(): String = "UnsuccessfulTransaction.sq:selectAll"
  }
}
