package com.draveren.app.data

import com.draveren.app.util.LenientBool
import com.draveren.app.util.LenientLong
import com.draveren.app.util.LenientLongN
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A visit record as received from the server. */
@Serializable
data class ServerVisit(
    @Serializable(with = LenientLong::class) val id: Long = 0,
    @SerialName("client_uuid") val clientUuid: String? = null,
    @SerialName("slip_code") val slipCode: String = "",
    @SerialName("property_id") @Serializable(with = LenientLongN::class) val propertyId: Long? = null,
    @SerialName("property_name") val propertyName: String? = null,
    @SerialName("visitor_name") val visitorName: String = "",
    val guests: List<String> = emptyList(),
    @SerialName("visitor_address") val visitorAddress: String? = null,
    @SerialName("visitor_phone") val visitorPhone: String? = null,
    @SerialName("visitor_email") val visitorEmail: String? = null,
    val purpose: String? = null,
    @SerialName("declared_items") val declaredItems: String? = null,
    @SerialName("entry_gate_id") @Serializable(with = LenientLongN::class) val entryGateId: Long? = null,
    @SerialName("entry_gate_name") val entryGateName: String? = null,
    @SerialName("entry_at_utc") val entryAtUtc: String? = null,
    @SerialName("exit_gate_id") @Serializable(with = LenientLongN::class) val exitGateId: Long? = null,
    @SerialName("exit_gate_name") val exitGateName: String? = null,
    @SerialName("exit_at_utc") val exitAtUtc: String? = null,
    val movements: List<MovementDto> = emptyList(),
    @SerialName("is_out") @Serializable(with = LenientBool::class) val isOut: Boolean = false,
    @SerialName("has_photo") @Serializable(with = LenientBool::class) val hasPhoto: Boolean = false,
)
