/*
 * Serializable staff record; each field has a default, so absent keys decode to zero or empty
 * strings.
 */
package com.draveren.app.data

import com.draveren.app.util.LenientLong
import kotlinx.serialization.Serializable

@Serializable
data class StaffInfo(
    @Serializable(with = LenientLong::class) val id: Long = 0,
    val name: String = "",
    val email: String = "",
    val role: String = ""
)
