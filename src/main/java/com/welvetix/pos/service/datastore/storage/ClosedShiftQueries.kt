package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ClosedShiftQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The latest shift of the serial by closing time; no row when the serial has none.
   */
  internal fun latestShiftId(serialNumber: String?): Query<LatestShiftId> =
      LatestShiftIdQuery(serialNumber) { cursor -> LatestShiftId(cursor.getLong(0)) }

  /**
   * Looks across every serial.
   */
  internal fun latestClosingDatetime(): Query<LatestClosingDatetime> = Query(0,
      arrayOf("posClosedShifts"), driver, "ClosedShift.sq", "latestClosingDatetime", """
      |SELECT shiftClosingDateAndTime AS closingDatetime
      |FROM posClosedShifts
      |ORDER BY DATETIME(shiftClosingDateAndTime) DESC
      |LIMIT 1
      """.trimMargin()) { cursor -> LatestClosingDatetime(cursor.getString(0)) }

  /**
   * A null serialNumber deletes every row.
   */
  public fun removeAll(serialNumber: String?) {
    driver.execute(null, "DELETE FROM posClosedShifts WHERE (? ISNULL OR serialNumber == ?)", 2) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }
    notifyQueries(0) { emit -> emit("posClosedShifts") }
  }

  private inner class LatestShiftIdQuery<out T : Any>(
    public val serialNumber: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("posClosedShifts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("posClosedShifts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT shiftId
    |FROM posClosedShifts
    |WHERE serialNumber == ?
    |ORDER BY DATETIME(shiftClosingDateAndTime) DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, serialNumber)
    }

    override fun toString(): String = "ClosedShift.sq:latestShiftId"
  }
}
