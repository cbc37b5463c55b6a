/*
 * Holds one gate of a community, with its name and type as text.
 */
package com.draveren.db

data class GateRow(
    val id: Long,
    val communityId: Long,
    val name: String,
    val type: String
)
