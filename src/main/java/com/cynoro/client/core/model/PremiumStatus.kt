/*
 * Holds a premium subscription's state as an immutable value; by default it is a sandbox state
 * with no plan, end time, trial or billing.
 */
package com.cynoro.client.core.model

import kotlin.time.Instant

/** Premium subscription state. */
data class PremiumStatus(
    val kind: PremiumKind,
    val plan: PremiumPlan? = null,
    val until: Instant? = null,
    val endsAtPeriodEnd: Boolean = false,
    val trialAvailable: Boolean = false,
    val billingAvailable: Boolean = false,
    val sandbox: Boolean = true,
) {
    /**
     * True for TRIAL and PAST_DUE as well, since every kind except FREE counts as premium.
     */
    val isPremium: Boolean get() = kind != PremiumKind.FREE
}
