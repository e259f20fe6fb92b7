package com.cynoro.client.navigation

import com.cynoro.client.core.data.premium.PremiumRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the Premium entitlement from the main shell. The result of the
 * refresh is not used here.
 */
internal class ShellPremiumRefresh(
    private val premium: PremiumRepository,
) {
    /**
     * Suspends the caller until the repository refresh returns; anything it throws propagates to
     * the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        premium.refresh()
    }
}
