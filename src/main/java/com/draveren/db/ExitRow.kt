/*
 * Holds one exit record, linking a visit to the gate it left by and the time of leaving.
 */
package com.draveren.db

data class ExitRow(
    val key: String,
    val communityId: Long,
    val clientUuid: String,
    val visitId: Long,
    val exitGateId: Long,
    val exitAtUtc: String
)
