/*
 * Movement record for serialization; absent keys default to an empty kind, a null gate and a null
 * timestamp.
 */
package com.draveren.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MovementDto(
    val kind: String = "",
    @SerialName("gate_name") val gateName: String? = null,
    @SerialName("at_utc") val atUtc: String? = null,
)
