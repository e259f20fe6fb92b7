package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * The bounds of each [TourSpot] currently placed on screen.
 */
@Stable
class TourSpots {
    /**
     * A snapshot map, so composables reading a spot recompose when it is placed or removed.
     */
    private val bounds: SnapshotStateMap<TourSpot, Rect> = mutableStateMapOf()

    fun get(spot: TourSpot): Rect? = bounds[spot]

    /** Whether this spot is currently placed. */
    fun isShown(spot: TourSpot): Boolean = spot in bounds

    /**
     * Each spot keeps one rect, and placing it again replaces the earlier bounds.
     */
    internal fun place(spot: TourSpot, rect: Rect) {
        bounds[spot] = rect
    }

    /**
     * Removing a spot that is not placed does nothing.
     */
    internal fun remove(spot: TourSpot) {
        bounds.remove(spot)
    }
}
