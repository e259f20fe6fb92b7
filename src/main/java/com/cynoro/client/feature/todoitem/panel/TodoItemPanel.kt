package com.cynoro.client.feature.todoitem.panel

import vallavio.feature.todoitem.generated.resources.Res
import vallavio.feature.todoitem.generated.resources.edit_discard_confirm
import vallavio.feature.todoitem.generated.resources.edit_discard_keep
import vallavio.feature.todoitem.generated.resources.edit_discard_message
import vallavio.feature.todoitem.generated.resources.edit_discard_title
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import com.cynoro.client.core.designsystem.component.LocalOpenTodoItem
import com.cynoro.client.core.model.ListId
import com.cynoro.client.feature.todoitem.TodoItemEditRoute
import com.cynoro.client.feature.todoitem.TodoItemViewRoute
import com.cynoro.client.feature.todoitem.edit.TodoItemEditScreen
import com.cynoro.client.feature.todoitem.edit.TodoItemEditViewModel
import com.cynoro.client.feature.todoitem.view.TodoItemViewScreen
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel

/** Fixed width of the panel. */
private val PANEL_WIDTH = 420.dp

/**
 * Smallest stage width the page content needs beside the panel: below this the
 * panel overlays the content instead of pushing it aside.
 */
private val MIN_CONTENT_WIDTH = 460.dp

/**
 * Plain remember: the open item and edit state are lost when this call leaves the composition.
 */
@Composable
fun rememberTodoItemPanelState(): TodoItemPanelState = remember { TodoItemPanelState() }

/**
 * Hosts [content] (the main page) next to the todoItem panel: the panel claims a
 * fixed [PANEL_WIDTH] at the end edge and shrinks the content's stage to its
 * left while the content can still use a sensible minimum width — otherwise it
 * floats over the content at full height.
 *
 * A `VerticalDivider` in the outline color separates the panel from the content.
 */
@Composable
fun WithTodoItemPanel(
    state: TodoItemPanelState,
    hostListId: ListId?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier) {
        val open = state.item != null
        // Pane mode needs at least PANEL_WIDTH + MIN_CONTENT_WIDTH = 880dp; e.g. 900dp leaves
        // 480dp for content (pane), 850dp leaves 430dp (overlay).
        val asPane = maxWidth - PANEL_WIDTH >= MIN_CONTENT_WIDTH
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = if (open && asPane) PANEL_WIDTH else 0.dp),
        ) {
            // Lets the content mark the todoItem that is open in the panel.
            CompositionLocalProvider(LocalOpenTodoItem provides state.item?.todoItemId, content = content)
        }
        if (open) {
            Surface(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(PANEL_WIDTH)
                    .fillMaxHeight(),
            ) {
                Row {
                    VerticalDivider(color = MaterialTheme.colorScheme.outline)
                    TodoItemPanel(
                        state = state,
                        hostListId = hostListId,
                    )
                }
            }
        }
    }
    // Outside the box and independent of open, so the prompt shows whenever a discard is pending.
    DiscardChangesDialog(state)
}

@Composable
private fun TodoItemPanel(
    state: TodoItemPanelState,
    hostListId: ListId?,
) {
    // Nothing to show when no item is open.
    val item = state.item ?: return
    // A fresh sub-tree per todoItem and per view/edit mode: the viewer and the
    // form never share state.
    key(item, state.editing) {
        // Inside the key, so every item and mode gets a new store; without this, koinViewModel
        // could hand back the previous item's viewmodel from the surrounding store.
        WithOwnViewModels {
            if (state.editing) {
                PanelEdit(item, state)
            } else {
                PanelView(item, state, hostListId)
            }
        }
    }
}

@Composable
private fun PanelView(
    item: PanelItem,
    state: TodoItemPanelState,
    hostListId: ListId?,
) {
    val route = TodoItemViewRoute(
        listId = item.listId.value,
        todoItemId = item.todoItemId.value,
        archived = item.archived,
    )
    val viewModel: TodoItemViewViewModel = koinViewModel { parametersOf(route) }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val shown = uiState.item
    // Close the panel once a non-archived item no longer resolves after loading,
    // or once the shown item belongs to a list other than the host's.
    LaunchedEffect(uiState.isLoading, shown?.listId) {
        // Archived items are exempt, so a null result for them keeps the panel open.
        val gone = !uiState.isLoading && shown == null && !item.archived
        // A null hostListId means any list is accepted and this never closes the panel.
        val movedAway = shown != null && hostListId != null && hostListId != shown.listId
        if (gone || movedAway) state.closeNow()
    }
    // Inside the panel the viewer never navigates away: edit switches the panel
    // itself to its form, the close control closes the panel.
    TodoItemViewScreen(
        viewModel = viewModel,
        onBack = state::close,
        onEdit = state::startEditing,
        showEdit = true,
    )
}

@Composable
private fun PanelEdit(
    item: PanelItem,
    state: TodoItemPanelState,
) {
    val route = TodoItemEditRoute(listId = item.listId.value, todoItemId = item.todoItemId.value)
    val viewModel: TodoItemEditViewModel = koinViewModel { parametersOf(route) }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The body mirrors its dirty state into the panel state, so closing the panel
    // can ask about unsaved input.
    LaunchedEffect(uiState.hasUnsavedChanges) { state.unsavedChanges = uiState.hasUnsavedChanges }
    // After saving, the panel settles back into viewing the same todoItem.
    LaunchedEffect(uiState.saved) { if (uiState.saved) state.finishEditing() }
    TodoItemEditScreen(
        state = uiState,
        actions = viewModel,
        onBack = state::leaveEditing,
    )
}

@Composable
private fun DiscardChangesDialog(state: TodoItemPanelState) {
    if (state.awaitingDiscard == null) return
    AlertDialog(
        onDismissRequest = state::keepEditing,
        title = { Text(stringResource(Res.string.edit_discard_title)) },
        text = { Text(stringResource(Res.string.edit_discard_message)) },
        confirmButton = {
            TextButton(onClick = state::discard) {
                Text(stringResource(Res.string.edit_discard_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = state::keepEditing) {
                Text(stringResource(Res.string.edit_discard_keep))
            }
        },
    )
}

/**
 * Gives [content] its own viewmodel owner, so its `koinViewModel()`s live in this
 * sub-tree's store instead of the surrounding one. Cleared on dispose.
 */
@Composable
private fun WithOwnViewModels(content: @Composable () -> Unit) {
    // Remembered so recomposition keeps the same store for the life of this sub-tree.
    val owner = remember {
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
