package com.draveren.app.data

/** Resumen de cobro. */
data class BillingInfo(
    val status: String = "",
    val planName: String = "",
    val trialEndsAt: String? = null,
    val propertyCount: Long? = null,
)
