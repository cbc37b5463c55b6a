/*
 * Serializable gate record whose id is decoded with LenientLong; any absent field takes its
 * default.
 */
package com.draveren.app.data

import com.draveren.app.util.LenientLong
import kotlinx.serialization.Serializable

@Serializable
data class GateDto(
    @Serializable(with = LenientLong::class) val id: Long = 0,
    val name: String = "",
    val type: String = "both",
)
