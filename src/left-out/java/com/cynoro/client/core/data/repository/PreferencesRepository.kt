package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.UrgencyWeights
import kotlinx.coroutines.flow.Flow

/**
 * Provides access to the authenticated user's preferences.
 */
interface PreferencesRepository {

    /** The user's urgency weights as a Flow. */
    fun observeUrgencyWeights(): Flow<UrgencyWeights>

    /** Refreshes the preferences. */
    suspend fun refresh(): Result<Unit>

    /** Stores new urgency [weights]. */
    suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit>
}
