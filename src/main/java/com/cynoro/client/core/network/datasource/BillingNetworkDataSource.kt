package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.network.dto.LinkResponseBody
import com.cynoro.client.core.network.dto.PremiumStatusBody

/**
 * No call takes an account id; each acts for the account the request is sent as.
 */
interface BillingNetworkDataSource {
    /** The account's premium status after starting the trial. */
    suspend fun startTrial(): PremiumStatusBody

    /** A checkout link to buy [plan] at. */
    suspend fun checkout(plan: PremiumPlan): LinkResponseBody

    /** A billing portal link for the account. */
    suspend fun portal(): LinkResponseBody
}
