package com.draveren.app.data

import com.draveren.app.util.LenientBool
import com.draveren.app.util.LenientLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A flat (property) with its owner's contact and the guards' instructions. */
@Serializable
data class PropertyDto(
    @Serializable(with = LenientLong::class) val id: Long = 0,
    val name: String = "",
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("owner_phone") val ownerPhone: String? = null,
    @SerialName("owner_email") val ownerEmail: String? = null,
    @Serializable(with = LenientBool::class) @SerialName("inform_before_entry") val informBeforeEntry: Boolean = false,
    @SerialName("instruction_note") val instructionNote: String? = null,
)
