/*
 * Builds the app's SQL database object. Extension functions on DraveRenDb::class hand out the
 * schema and new instances, so callers never name the implementation. Each instance passes one
 * SqlDriver both to the transaction support it inherits and to its DraveRenQueries. Schema reports
 * version 1 and creates six tables in one pass, so it must run on the database before any query
 * touches those tables.
 */
package com.draveren.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.draveren.db.DraveRenDb
import com.draveren.db.DraveRenQueries
import kotlin.reflect.KClass

/**
 * Exposes the schema through DraveRenDb::class, so callers never name DraveRenDbImpl.
 */
internal val KClass<DraveRenDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DraveRenDbImpl.Schema

/**
 * Each call builds a new DraveRenDbImpl around the given driver, so two calls with one driver
 * share its connection but not their query objects.
 */
internal fun KClass<DraveRenDb>.newInstance(driver: SqlDriver): DraveRenDb =
    DraveRenDbImpl(driver)

/**
 * The driver is a plain constructor parameter, not a field: it is reachable only through
 * TransacterImpl and draveRenQueries.
 */
internal class DraveRenDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), DraveRenDb {
  // Built once per database instance on the same driver, so its statements run inside transactions
  // opened through this object.
  public override val draveRenQueries: DraveRenQueries = DraveRenQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Code that compares stored and schema versions uses this value to decide between create and
    // migrate.
    public override val version: Long
      get() = 1

    // Runs the CREATE TABLE statements in a fixed order with no IF NOT EXISTS, so a second run
    // fails once the first table already exists.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin drops everything up to and including each leading '|', and 0 means the
      // statement has no bind parameters.
      driver.execute(null, """
          |CREATE TABLE GateRow (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    communityId INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    type TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Defaults for ownerName, informBeforeEntry and instructionNote let inserts omit those
      // columns.
      driver.execute(null, """
          |CREATE TABLE PropertyRow (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    communityId INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    ownerName TEXT NOT NULL DEFAULT '',
          |    informBeforeEntry INTEGER NOT NULL DEFAULT 0,
          |    instructionNote TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Keyed by a text clientUuid rather than an integer id. The exit columns stay NULL until an
      // exit is recorded, and syncState starts as 'pending'.
      driver.execute(null, """
          |CREATE TABLE VisitRow (
          |    clientUuid TEXT NOT NULL PRIMARY KEY,
          |    communityId INTEGER NOT NULL,
          |    slipCode TEXT NOT NULL,
          |    propertyId INTEGER NOT NULL,
          |    propertyName TEXT NOT NULL,
          |    visitorName TEXT NOT NULL,
          |    guestsJson TEXT NOT NULL DEFAULT '[]',
          |    visitorAddress TEXT NOT NULL DEFAULT '',
          |    visitorEmail TEXT NOT NULL DEFAULT '',
          |    visitorPhone TEXT NOT NULL DEFAULT '',
          |    purpose TEXT NOT NULL DEFAULT '',
          |    declaredItems TEXT NOT NULL DEFAULT '',
          |    entryGateId INTEGER NOT NULL,
          |    entryGateName TEXT NOT NULL DEFAULT '',
          |    entryAtUtc TEXT NOT NULL,
          |    photoPath TEXT,
          |    preApprovedGuestId INTEGER,
          |    exitGateId INTEGER,
          |    exitGateName TEXT,
          |    exitAtUtc TEXT,
          |    syncState TEXT NOT NULL DEFAULT 'pending',
          |    syncError TEXT,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PreApprovedRow (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    communityId INTEGER NOT NULL,
          |    propertyId INTEGER NOT NULL,
          |    guestName TEXT NOT NULL,
          |    note TEXT NOT NULL DEFAULT '',
          |    photoRequired INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // visitClientUuid defaults to '' and visitId defaults to 0, so a row can be written with
      // only one of the two visit references.
      driver.execute(null, """
          |CREATE TABLE MovementRow (
          |    uuid TEXT NOT NULL PRIMARY KEY,
          |    communityId INTEGER NOT NULL,
          |    visitClientUuid TEXT NOT NULL DEFAULT '',
          |    visitId INTEGER NOT NULL DEFAULT 0,
          |    kind TEXT NOT NULL,
          |    gateId INTEGER NOT NULL,
          |    atUtc TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Uses the same pair of visit references with the same defaults as MovementRow, under a text
      // key.
      driver.execute(null, """
          |CREATE TABLE ExitRow (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    communityId INTEGER NOT NULL,
          |    clientUuid TEXT NOT NULL DEFAULT '',
          |    visitId INTEGER NOT NULL DEFAULT 0,
          |    exitGateId INTEGER NOT NULL,
          |    exitAtUtc TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Every statement runs through driver.execute, so there is no result value to return.
      return QueryResult.Unit
    }

    // Returns immediately for any oldVersion and newVersion, without touching the tables or
    // running any callbacks.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
