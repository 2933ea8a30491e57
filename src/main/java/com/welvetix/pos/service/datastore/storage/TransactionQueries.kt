package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class TransactionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Date and hour of the oldest transaction of any serial, in database form.
   */
  internal fun firstDatetime(): Query<FirstDatetime> = Query(0, arrayOf("posTransaction"), driver,
      "Transaction.sq", "firstDatetime", """
      |SELECT date || ' ' || hour AS datetime
      |FROM posTransaction
      |ORDER BY DATETIME(date || ' ' || hour)
      |LIMIT 1
      """.trimMargin()) { cursor -> FirstDatetime(cursor.getString(0)) }

  /**
   * A null serialNumber deletes every row.
   */
  public fun removeAll(serialNumber: String?) {
    driver.execute(null, "DELETE FROM posTransaction WHERE (? ISNULL OR serialNumber == ?)", 2) {
      bindString(0, serialNumber)
      bindString(1, serialNumber)
    }
    notifyQueries(0) { emit -> emit("posTransaction") }
  }
}
