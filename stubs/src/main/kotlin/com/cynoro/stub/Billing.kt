/*
 * Stand-in for billing: this server takes no payments. Every account is unpaid (premium kind FREE,
 * no trial, no billing), starting a trial, checkout and the subscription portal are refused with
 * BILLING_UNAVAILABLE, and the free tier's limits stay in force.
 */
package com.cynoro.stub

import com.cynoro.client.core.model.PremiumKind
import com.cynoro.client.core.network.dto.PremiumStatusBody
import io.ktor.http.HttpStatusCode

/** Lists a free account may own. */
internal const val FREE_OWNED_LISTS = 5

/** The premium block of every account. */
internal val unpaid = PremiumStatusBody(kind = PremiumKind.FREE, trialAvailable = false, billingAvailable = false)

/** The answer to `/me/trial`, `/billing/checkout` and `/billing/portal`. */
internal fun refuseBilling(): Nothing =
    refuse(HttpStatusCode.Conflict, "BILLING_UNAVAILABLE", "Payments aren't available on this server.")
