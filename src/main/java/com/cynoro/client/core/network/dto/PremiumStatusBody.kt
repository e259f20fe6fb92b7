package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.PremiumKind
import com.cynoro.client.core.model.PremiumPlan
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Account premium state and capability flags, sourced from the backend.
 *
 * @property kind              Discrete entitlement category ([PremiumKind]).
 * @property plan              Active plan, or null when there is none.
 * @property until             End of the active period, or null when there is none.
 * @property endsAtPeriodEnd   True if the plan ends at the end of the current period rather than renewing.
 * @property trialAvailable    Whether a trial can be offered.
 * @property billingAvailable  Whether billing is available.
 * @property sandbox           Billing environment indicator; true unless stated otherwise.
 */
@Serializable
data class PremiumStatusBody(
    val kind: PremiumKind,
    val plan: PremiumPlan? = null,
    val until: Instant? = null,
    val endsAtPeriodEnd: Boolean = false,
    val trialAvailable: Boolean = false,
    val billingAvailable: Boolean = false,
    val sandbox: Boolean = true,
)
