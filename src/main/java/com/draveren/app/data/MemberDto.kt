/*
 * Describes one member record; the user_id key maps to userId.
 */
package com.draveren.app.data

import com.draveren.app.util.LenientLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ids go through LenientLong; absent keys default to 0 or empty strings.
 */
@Serializable
data class MemberDto(
    @Serializable(with = LenientLong::class)
    val id: Long = 0L,
    @SerialName("user_id")
    @Serializable(with = LenientLong::class)
    val userId: Long = 0L,
    val name: String = "",
    val email: String = "",
    val role: String = "",
    val status: String = "",
)
