/*
 * Holds one exit insert's values until invoked with a statement, then forwards them and it to
 * DraveRenQueries.bindInsertExit.
 */
package com.draveren.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured query arguments to the prepared statement.
class InsertExitBinder(
  private val `key`: String,
  private val communityId: Long,
  private val clientUuid: String,
  private val visitId: Long,
  private val exitGateId: Long,
  private val exitAtUtc: String,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Argument order must match bindInsertExit; swapping two String fields still compiles.
   */
  override fun invoke(statement: SqlPreparedStatement) = DraveRenQueries.bindInsertExit(`key`, communityId, clientUuid, visitId, exitGateId, exitAtUtc, statement)
}
