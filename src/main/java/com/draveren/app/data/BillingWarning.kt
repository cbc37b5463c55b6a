package com.draveren.app.data

import com.draveren.app.util.formatInZone

/** The billing banner text for [b] (trial end shown in [timezone]), or null when there is nothing to warn of. */
fun billingWarning(b: BillingInfo?, timezone: String): String? = when (b?.status) {
    "trial" -> "Free trial" + (b.trialEndsAt?.let { " ends ${formatInZone(it, timezone)}" } ?: "") +
        ". Choose a plan under Billing & plans to keep recording visits."
    "past_due", "suspended", "terminated" -> "The community subscription is not active (${b.status.replace('_', ' ')}). New visits stay on this device until it is."
    else -> null
}
