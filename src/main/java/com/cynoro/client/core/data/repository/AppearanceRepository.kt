package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Appearance
import kotlinx.coroutines.flow.Flow

/**
 * The user's chosen [Appearance].
 */
interface AppearanceRepository {
    /**
     * Observes the chosen [Appearance], re-emitting on change; emits
     * [Appearance.SYSTEM] when the preference has never been set.
     */
    fun observeAppearance(): Flow<Appearance>

    /**
     * Persists [appearance].
     */
    suspend fun setAppearance(appearance: Appearance)
}
