package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.PremiumPlan
import kotlinx.serialization.Serializable

/**
 * Body of a checkout request, carrying the chosen [PremiumPlan].
 */
@Serializable
data class CheckoutRequestBody(
    val plan: PremiumPlan,
)
