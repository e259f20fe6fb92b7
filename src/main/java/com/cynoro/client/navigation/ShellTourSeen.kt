package com.cynoro.client.navigation

import com.cynoro.client.core.data.repository.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Records that the user has now seen the in-app tour.
 */
internal class ShellTourSeen(
    private val preferences: PreferencesRepository,
) {
    /**
     * Suspends until the repository call returns; anything it throws reaches the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        preferences.markTourSeen()
    }
}
