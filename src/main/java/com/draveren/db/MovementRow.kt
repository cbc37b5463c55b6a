/*
 * Holds one movement of a visit, with its kind, gate and time.
 */
package com.draveren.db

data class MovementRow(
    val uuid: String,
    val communityId: Long,
    val visitClientUuid: String,
    val visitId: Long,
    val kind: String,
    val gateId: Long,
    val atUtc: String
)
