/*
 * Renders the list pane for one list from a composable host that carries the navigation controller
 * and panels, and relays the pane's gone flag to onClosed.
 */
package com.cynoro.client.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.cynoro.client.core.model.ListId

/**
 * Hosts the list pane for [listId], forwarding whether the list is gone to [onClosed].
 */
internal class ListPaneHost(
    private val navController: NavHostController,
    private val panels: DesktopPanels,
) {
    @Composable
    operator fun invoke(
        listId: ListId,
        onClosed: (Boolean) -> Unit,
        newTodoItemRequests: Int,
    ) {
        // Keyed on onClosed, so ListPane keeps getting the same wrapper until a new callback
        // arrives.
        val onListLoaded = remember(onClosed) { { gone: Boolean -> onClosed(gone) } }
        ListPane(
            listId = listId,
            newTodoItemRequests = newTodoItemRequests,
            navController = navController,
            panels = panels,
            onListLoaded = onListLoaded,
        )
    }
}
