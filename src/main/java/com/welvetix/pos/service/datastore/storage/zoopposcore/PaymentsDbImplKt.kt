/*
 * Adds extension entry points on the PaymentsDb class reference that return the shared Schema
 * object and build a PaymentsDbImpl over a given driver.
 */
@file:JvmName("PaymentsDbImplKt")

package com.welvetix.pos.service.datastore.storage.zoopposcore

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.welvetix.pos.service.datastore.storage.PaymentsDb

import kotlin.reflect.KClass

public val KClass<PaymentsDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PaymentsDbImpl.Schema

public fun KClass<PaymentsDb>.newInstance(driver: SqlDriver): PaymentsDb = PaymentsDbImpl(driver)
