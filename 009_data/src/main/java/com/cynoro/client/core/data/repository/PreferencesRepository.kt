package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.UrgencyWeights
import kotlinx.coroutines.flow.Flow

/**
 * Synchronized preferences: the urgency-weight triple and the default reminder offset.
 */
interface PreferencesRepository {

    /** The synchronized urgency weights. */
    fun observeUrgencyWeights(): Flow<UrgencyWeights>

    /** Persists the given weights. */
    suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit>

    /** The synchronized default timer reminder offset. */
    fun observeDefaultReminderOffset(): Flow<ReminderOffset?>

    /** Persists the default reminder offset. */
    suspend fun setDefaultReminderOffset(offset: ReminderOffset): Result<Unit>

    /** Reloads the synchronized preferences. */
    suspend fun refresh(): Result<Unit>

    /** Whether the guided app tour has already been shown. */
    fun observeTourSeen(): Flow<Boolean>

    /** Marks the guided app tour as seen. */
    suspend fun markTourSeen()
}
