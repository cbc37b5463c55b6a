/*
 * Holds one visit record as a value with read-only properties: visitor and guest details, entry
 * and exit times and gates, and sync status fields.
 */
package com.draveren.app.data

/**
 * Generated equals, hashCode and copy cover all twenty-one properties. Only exit time, exit gate
 * and syncError may be null, and the last four properties have defaults, so callers may omit them.
 */
data class VisitItem(
    val key: String,
    val clientUuid: String,
    val serverId: Long,
    val slipCode: String,
    val visitorName: String,
    val guests: List<String>,
    val propertyName: String,
    val address: String,
    val phone: String,
    val email: String,
    val purpose: String,
    val declaredItems: String,
    val entryAtUtc: String,
    val entryGateName: String,
    val exitAtUtc: String?,
    val exitGateName: String?,
    val pending: Boolean,
    val syncError: String? = null,
    val isOut: Boolean = false,
    val movementCount: Int = 0,
    val hasPhoto: Boolean = false,
)
