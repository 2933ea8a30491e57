/*
 * Exposes one SQLDelight query object per table group over a single driver. Because it extends
 * Transacter, callers can run queries from several groups inside one transaction.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.datastore.storage.zoopposcore.newInstance
import com.welvetix.pos.service.datastore.storage.zoopposcore.schema

public interface PaymentsDb : Transacter {
  public val closedShiftQueries: ClosedShiftQueries

  public val dwkQueries: DwkQueries

  public val lopQueries: LopQueries

  public val tlrQueries: TlrQueries

  public val transactionQueries: TransactionQueries

  public val unsuccessfulTransactionQueries: UnsuccessfulTransactionQueries

  public companion object {
    /**
     * PaymentsDb(driver) builds the database through the class's newInstance extension, so callers
     * never name an implementation.
     */
    public operator fun invoke(driver: SqlDriver): PaymentsDb {
      return PaymentsDb::class.newInstance(driver)
    }

    /**
     * Schema is a getter that reads the synchronous SqlSchema from the class on each access; pass
     * it to a driver to create or migrate the tables.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = PaymentsDb::class.schema
  }
}
