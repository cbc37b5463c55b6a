/*
 * Holds a decoded login reply; each field has a default, so missing keys yield empty values, and
 * staff is read through LenientBool.
 */
package com.draveren.app.data

import com.draveren.app.util.LenientBool
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String = "",
    val user: User = User(),
    val memberships: List<Membership> = emptyList(),
    @Serializable(with = LenientBool::class)
    val staff: Boolean = false,
)
