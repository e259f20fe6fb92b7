package com.cynoro.client.core.model

/** The kinds of premium state. */
enum class PremiumKind {
    /**
     * Only FREE is non-premium; see PremiumStatus.isPremium.
     */
    FREE,
    TRIAL,
    ACTIVE,
    PAST_DUE,
}
