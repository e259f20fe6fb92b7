package com.cynoro.client.feature.lists

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

import com.cynoro.client.core.model.ListId

/**
 * Callers write these keys into the entry's saved state. The value types must match the defaults
 * read below: ListId, Boolean or Int.
 */
const val OPEN_LIST = "openList"
const val OPEN_INVITATIONS = "openInvitations"
const val OPEN_BOOKMARK = "openBookmark"
const val NEW_LIST = "newList"
const val NEW_TODO_ITEM = "newTodoItem"

val listsFeatureModule = module {
    viewModelOf(::ListsViewModel)
}

/**
 * Registers the lists destination. Requests placed in the entry's saved state (open a list,
 * open invitations, open a bookmark, create a list, add a todo item) are handled once and reset.
 *
 * @param listPane content shown for an opened list; receives the list, a close callback and the
 * current count of new-todo-item requests.
 */
fun NavGraphBuilder.listsScreen(
    showBookmarkNames: Boolean = false,
    listPane: @Composable (listId: ListId, onClosed: (Boolean) -> Unit, newTodoItemRequest: Int) -> Unit,
) {
    composable<ListsRoute> { backStack ->
        val viewModel: ListsViewModel = koinViewModel()

        // The id is stored as the ListId the caller wrote.
        val openListId by backStack.savedStateHandle.getStateFlow<ListId?>(OPEN_LIST, null).collectAsStateWithLifecycle()
        LaunchedEffect(openListId) {
            openListId?.let { id ->
                viewModel.openList(id)
                // Clearing the key means the request is handled once. The effect then reruns with
                // null and does nothing.
                backStack.savedStateHandle[OPEN_LIST] = null
            }
        }

        val shouldOpenInvitations by backStack.savedStateHandle.getStateFlow(OPEN_INVITATIONS, false).collectAsStateWithLifecycle()
        LaunchedEffect(shouldOpenInvitations) {
            if (shouldOpenInvitations) {
                viewModel.onInvitationsClick()
                backStack.savedStateHandle[OPEN_INVITATIONS] = false
            }
        }

        HandleShortcuts(backStack.savedStateHandle, viewModel) { newTodoItemRequest ->
            ListsScreen(
                viewModel = viewModel,
                showBookmarkNames = showBookmarkNames,
                listPane = { listId, onClosed -> listPane(listId, onClosed, newTodoItemRequest) },
            )
        }
    }
}

@Composable
private fun HandleShortcuts(
    savedState: SavedStateHandle,
    viewModel: ListsViewModel,
    content: @Composable (newTodoItemRequest: Int) -> Unit,
) {
    val openBookmark by savedState.getStateFlow(OPEN_BOOKMARK, 0).collectAsStateWithLifecycle()
    LaunchedEffect(openBookmark) {
        // Zero means no request, so only positive values open a bookmark.
        if (openBookmark > 0) {
            viewModel.openBookmark(openBookmark)
            savedState[OPEN_BOOKMARK] = 0
        }
    }

    val wantsNewList by savedState.getStateFlow(NEW_LIST, false).collectAsStateWithLifecycle()
    LaunchedEffect(wantsNewList) {
        if (wantsNewList) {
            viewModel.onCreateListClick()
            savedState[NEW_LIST] = false
        }
    }

    // Unlike the other requests, this count is never reset here, so each new request must write a
    // different value. The list pane receives it and has to react to a change in the number.
    val newTodoItemRequest by savedState.getStateFlow(NEW_TODO_ITEM, 0).collectAsStateWithLifecycle()
    content(newTodoItemRequest)
}
