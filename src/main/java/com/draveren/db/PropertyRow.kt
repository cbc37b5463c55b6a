/*
 * Holds one property of a community, with its owner, instruction note and informBeforeEntry value.
 */
package com.draveren.db

data class PropertyRow(
    val id: Long,
    val communityId: Long,
    val name: String,
    val ownerName: String,
    val informBeforeEntry: Long,
    val instructionNote: String
)
