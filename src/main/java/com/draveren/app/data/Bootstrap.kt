/*
 * Bundles gates, properties, pre-approved guests, the photo requirement and billing block, warning
 * and status.
 */
package com.draveren.app.data

data class Bootstrap(
    val gates: List<GateDto>,
    val properties: List<PropertyDto>,
    // Foto obligatoria
    val photoRequired: Boolean = false,
    // Invitados preaprobados
    val preApproved: List<GuestDto> = emptyList(),
    val billingBlocked: Boolean,
    val billingWarning: String?,
    val billingStatus: String?,
)
