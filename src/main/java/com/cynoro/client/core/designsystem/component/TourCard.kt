package com.cynoro.client.core.designsystem.component

import androidx.compose.runtime.Immutable

/**
 * Promises Compose that a card never changes once built. Every field is a val.
 */
@Immutable
data class TourCard(
    val text: String,
    val spot: TourSpot? = null,
    /** Whether this step is waiting rather than advanced by tapping [spot]. */
    val waiting: Boolean = false,
    /** Whether this is the final card. */
    val last: Boolean = false,
)
