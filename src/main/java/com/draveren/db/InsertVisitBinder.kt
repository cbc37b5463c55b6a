package com.draveren.db

import app.cash.sqldelight.db.SqlPreparedStatement

// Binds the captured query arguments to the prepared statement.
class InsertVisitBinder(
  private val clientUuid: String,
  private val communityId: Long,
  private val slipCode: String,
  private val propertyId: Long,
  private val propertyName: String,
  private val visitorName: String,
  private val guestsJson: String,
  private val visitorAddress: String,
  private val visitorEmail: String,
  private val visitorPhone: String,
  private val purpose: String,
  private val declaredItems: String,
  private val entryGateId: Long,
  private val entryGateName: String,
  private val entryAtUtc: String,
  private val photoPath: String?,
  private val preApprovedGuestId: Long?,
  private val createdAt: Long,
) : Function1<SqlPreparedStatement, Unit> {
  /**
   * Argument order must match the parameters of bindInsertVisit. With this many String fields, a
   * swap still compiles and binds the wrong value. photoPath and preApprovedGuestId may be null and
   * are forwarded unchanged, null included.
   */
  override fun invoke(statement: SqlPreparedStatement) =
      DraveRenQueries.bindInsertVisit(
          clientUuid,
          communityId,
          slipCode,
          propertyId,
          propertyName,
          visitorName,
          guestsJson,
          visitorAddress,
          visitorEmail,
          visitorPhone,
          purpose,
          declaredItems,
          entryGateId,
          entryGateName,
          entryAtUtc,
          photoPath,
          preApprovedGuestId,
          createdAt,
          statement)
}
