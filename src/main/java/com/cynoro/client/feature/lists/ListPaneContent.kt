package com.cynoro.client.feature.lists

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cynoro.client.core.model.ListId

/**
 * Adapts the two-argument list pane to a one-argument composable, supplying the view model's close
 * callback.
 */
private class ListPaneContent(
    private val listPane: @Composable (ListId, (Boolean) -> Unit) -> Unit,
    private val viewModel: ListsViewModel,
) : @Composable (ListId) -> Unit {
    @Composable
    override fun invoke(listId: ListId) {
        // Remembered per view model so the pane receives the same close callback across recompositions.
        val onListClosed = remember(viewModel) { viewModel::onListClosed }
        listPane(listId, onListClosed)
    }
}
