package com.cynoro.client.core.data.widget

/**
 * Items with empty rows means signed in with nothing shown, unlike SignedOut.
 */
sealed interface HomeWidgetState {
    /** No signed-in session. */
    data object SignedOut : HomeWidgetState

    /**
     * [rows] is the top slice of the sorted list (at most [HomeWidgetSource.MAX_ROWS]);
     * [activeCount] is the number of shown tasks outside the completion-undo window.
     */
    data class Items(val rows: List<HomeWidgetRow>, val activeCount: Int) : HomeWidgetState
}
