package com.draveren.app.data

import com.draveren.app.util.LenientLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Membership in a community. */
@Serializable
data class Membership(
    @SerialName("community_id") @Serializable(with = LenientLong::class) val communityId: Long = 0,
    @SerialName("community_name") val communityName: String = "",
    val role: String = "",
    val timezone: String = "UTC",
    @SerialName("image_url") val imageUrl: String? = null,
)
