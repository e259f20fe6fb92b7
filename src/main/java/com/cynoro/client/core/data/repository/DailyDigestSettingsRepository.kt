package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.DailyDigestSettings
import kotlinx.coroutines.flow.Flow

/**
 * The user's [DailyDigestSettings].
 */
interface DailyDigestSettingsRepository {
    /** Observes the settings. */
    fun observe(): Flow<DailyDigestSettings>

    /**
     * Applies [transform] to the current settings and writes the result.
     */
    suspend fun update(transform: (DailyDigestSettings) -> DailyDigestSettings)
}
