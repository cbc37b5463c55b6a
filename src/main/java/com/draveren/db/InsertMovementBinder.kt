/*
 * Holds one movement insert's seven values until invoked with a statement, then forwards them and
 * it to DraveRenQueries.bindInsertMovement.
 */
package com.draveren.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured query arguments to the prepared statement.
class InsertMovementBinder(
  private val uuid: String,
  private val communityId: Long,
  private val visitClientUuid: String,
  private val visitId: Long,
  private val kind: String,
  private val gateId: Long,
  private val atUtc: String,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Argument order must match bindInsertMovement; four String fields can be swapped without a
   * compile error.
   */
  override fun invoke(statement: SqlPreparedStatement) =
      DraveRenQueries.bindInsertMovement(
          uuid,
          communityId,
          visitClientUuid,
          visitId,
          kind,
          gateId,
          atUtc,
          statement)
}
