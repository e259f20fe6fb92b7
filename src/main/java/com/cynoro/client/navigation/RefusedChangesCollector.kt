package com.cynoro.client.navigation

import androidx.compose.material3.SnackbarHostState
import com.cynoro.client.core.data.premium.PremiumRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.sync.Refusals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Shows a snackbar for each emission of refused changes. */
internal class RefusedChangesCollector(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val premium: PremiumRepository,
    private val lists: ListRepository,
) : FlowCollector<Refusals> {
    override suspend fun emit(refusals: Refusals) {
        if (refusals.overFreeTier > 0) {
            // Changes over the free tier were refused: refresh the premium status and the lists.
            scope.launch { premium.refresh() }
            // Launched separately, so each refresh runs without waiting for the other or for the
            // snackbar below.
            scope.launch { lists.refresh() }
        }
        // Shown for every emission; showSnackbar suspends until dismissed, so the next emission
        // waits.
        snackbarHostState.showSnackbar(refusedChangesMessage(refusals))
    }
}
