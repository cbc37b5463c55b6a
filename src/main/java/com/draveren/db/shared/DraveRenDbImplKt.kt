@file:JvmName("DraveRenDbImplKt")

package com.draveren.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.draveren.db.DraveRenDb

import kotlin.reflect.KClass

/**
 * Exposes the schema through DraveRenDb::class, so callers never name DraveRenDbImpl.
 */
internal val KClass<DraveRenDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DraveRenDbImpl.Schema

internal fun KClass<DraveRenDb>.newInstance(driver: SqlDriver): DraveRenDb =
    DraveRenDbImpl(driver)
