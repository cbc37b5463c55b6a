package com.draveren.app.data

import com.draveren.app.util.LenientBool
import com.draveren.app.util.LenientLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Guest entry for a property. `photo_required` and `is_active` default to true. */
@Serializable
data class GuestDto(
    @Serializable(with = LenientLong::class) val id: Long = 0,
    @SerialName("property_id") @Serializable(with = LenientLong::class) val propertyId: Long = 0,
    @SerialName("property_name") val propertyName: String? = null,
    @SerialName("guest_name") val guestName: String = "",
    @SerialName("guest_phone") val guestPhone: String? = null,
    val note: String? = null,
    @Serializable(with = LenientBool::class) @SerialName("photo_required") val photoRequired: Boolean = true,
    @SerialName("valid_from") val validFrom: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @Serializable(with = LenientBool::class) @SerialName("is_active") val isActive: Boolean = true
)
