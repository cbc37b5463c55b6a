/*
 * Serializable user record; absent keys fall back to defaults, with phone, address and avatar left
 * null.
 */
package com.draveren.app.data

import com.draveren.app.util.LenientLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    @Serializable(with = LenientLong::class) val id: Long = 0,
    val email: String = "",
    val name: String = "",
    val phone: String? = null,
    val address: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null
)
