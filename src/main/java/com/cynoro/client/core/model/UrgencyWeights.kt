package com.cynoro.client.core.model

/**
 * The user-tuned preferences that re-weight the urgency score.
 *
 * @property balance Urgency-vs-importance balance, expected within [BALANCE_RANGE].
 * @property lookAheadDays Look-ahead window in days, expected within [LOOK_AHEAD_RANGE].
 */
data class UrgencyWeights(
    val balance: Int = DEFAULT_BALANCE,
    val lookAheadDays: Int = DEFAULT_LOOK_AHEAD_DAYS,
) {
    /**
     * Defaults must stay inside the ranges below; 50 is the midpoint of 0..100.
     */
    companion object {
        const val DEFAULT_BALANCE = 50
        const val DEFAULT_LOOK_AHEAD_DAYS = 14
        val BALANCE_RANGE = 0..100
        /**
         * Lower bound is 1, so a zero-day window falls outside the range.
         */
        val LOOK_AHEAD_RANGE = 1..60
    }
}
