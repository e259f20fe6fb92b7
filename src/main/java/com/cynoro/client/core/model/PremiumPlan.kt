package com.cynoro.client.core.model

/** The premium plans. */
enum class PremiumPlan {
    /**
     * A status with no plan holds null rather than a constant here.
     */
    MONTHLY,
    YEARLY,
}
