package com.cynoro.client.core.data.widget

import com.cynoro.client.core.model.TodoList

/**
 * State shown by the home screen widget, built from a [TodoList].
 */
sealed interface HomeWidgetState {
    /** No session. */
    data object SignedOut : HomeWidgetState

    /** The selected list is not available to the widget. */
    data object ListUnavailable : HomeWidgetState

    /** Rows to render, with the number of active items. */
    data class Items(
        val rows: List<HomeWidgetRow>,
        val activeCount: Int,
        /** The rendered list; null when none is attached. */
        val list: TodoList? = null,
    ) : HomeWidgetState
}
