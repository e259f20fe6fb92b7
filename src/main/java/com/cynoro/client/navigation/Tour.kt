package com.cynoro.client.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import com.cynoro.client.core.designsystem.component.LocalHasPremium
import com.cynoro.client.core.designsystem.component.TourCard
import com.cynoro.client.core.designsystem.component.TourOverlay
import com.cynoro.client.core.designsystem.component.TourSpots
import kotlinx.coroutines.flow.first

/**
 * Shows the guided tour's current step over [spots]. A step that waits for a
 * spot moves the tour on by itself as soon as that spot is shown.
 */
@Composable
internal fun TourLayer(tour: TourState, spots: TourSpots) {
    // With no current step nothing is drawn, whether the tour has not started or has ended.
    val step = tour.step ?: return
    // Keyed on the step, so each step gets its own wait. If Next or End changes the step first,
    // the old wait is cancelled and never advances twice.
    LaunchedEffect(step) {
        val waitsFor = step.waitsFor ?: return@LaunchedEffect
        // Suspends until the spot counts as shown, and passes at once if it already does.
        snapshotFlow { spots.isShown(waitsFor) }.first { it }
        tour.next()
    }
    val card = TourCard(
        text = step.text(hasPremium = LocalHasPremium.current),
        spot = step.spot,
        // The step waits for a spot to appear rather than for Next.
        waiting = step.waitsFor != null,
        last = step == TourStep.Done,
    )
    TourOverlay(
        card = card,
        spots = spots,
        onNext = tour::next,
        onSkip = tour::end,
    )
}
