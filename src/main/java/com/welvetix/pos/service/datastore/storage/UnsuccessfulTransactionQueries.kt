/*
 * A SQLDelight transacter over the given driver, with no queries declared here.
 */
package com.welvetix.pos.service.datastore.storage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class UnsuccessfulTransactionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
