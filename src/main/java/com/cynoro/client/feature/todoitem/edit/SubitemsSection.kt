package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.designsystem.component.rememberDragReorderState

/**
 * Subitems section. In create mode, rows come from [TodoItemEditUiState.draftSubitems];
 * otherwise they come from [TodoItemEditUiState.subitems].
 */
@Composable
fun SubitemsSection(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
) {
    Column {
        Text(text = "Subitems", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        if (uiState.isCreateMode) {
            // Each branch remembers its own drag-to-reorder state.
            val draftList = uiState.draftSubitems
            // The onMove callback turns a drop target into indices against the list without the
            // dragged row. Example: drafts [A, B, C], drag A onto C gives withoutDragged [B, C],
            // targetIndex 1, from 0, to 1, so onReorderDraftSubitem(0, 1) is called.
            val draftDragState = rememberDragReorderState(
                items = draftList,
                key = { it.localId },
                onMove = { draggedDraft, _, targetDraft ->
                    // Move the dragged local-id in the draft list: the target index is
                    // computed against the list without the dragged item.
                    val current = uiState.draftSubitems
                    val withoutDragged = current.filterNot { it.localId == draggedDraft.localId }
                    val targetIndex = if (targetDraft != null) {
                        // Yields -1 if the target is not in the reduced list; the to computation
                        // below maps that to the end of the list.
                        withoutDragged.indexOfFirst { it.localId == targetDraft.localId }
                    } else {
                        // A null target means the row was dropped past the last row, so it is
                        // appended.
                        withoutDragged.size
                    }
                    val from = uiState.draftSubitems.indexOf(draggedDraft)
                    val to = if (targetIndex == -1) withoutDragged.size else targetIndex
                    actions.onReorderDraftSubitem(from, to)
                },
            )
            // divided is false only for the first row, so dividers appear between rows but never
            // above the list.
            uiState.draftSubitems.forEachIndexed { index, draft ->
                SubitemRow(
                    key = draft.localId.toString(),
                    divided = index > 0,
                    title = draft.title,
                    done = null, // draft subitems have no done flag
                    onToggle = {},
                    onTitleCommit = { actions.onRenameDraftSubitem(draft.localId, it) },
                    onDelete = { actions.onRemoveDraftSubitem(draft.localId) },
                    modifier = Modifier.dragReorderRow(draftDragState, draft.localId),
                    dragHandleModifier = Modifier.dragHandle(draftDragState, draft.localId),
                )
            }
        } else {
            // Edit mode hands the drag callback straight to onReorderSubitem, so turning the drop
            // into a position is left to the actions implementation.
            val editModeList = uiState.subitems
            val editModeDragState = rememberDragReorderState(
                items = editModeList,
                key = { it.id.value },
                onMove = actions::onReorderSubitem,
            )
            uiState.subitems.forEachIndexed { index, subitem ->
                SubitemRow(
                    key = subitem.id.value,
                    divided = index > 0,
                    title = subitem.title,
                    done = subitem.done,
                    onToggle = { actions.onToggleSubitem(subitem) },
                    onTitleCommit = { actions.onRenameSubitem(subitem.id, it) },
                    onDelete = { actions.onDeleteSubitem(subitem.id) },
                    modifier = Modifier.dragReorderRow(editModeDragState, subitem.id.value),
                    dragHandleModifier = Modifier.dragHandle(editModeDragState, subitem.id.value),
                )
            }
        }
        // The add row is shown in both modes; whether a new title becomes a draft or a persisted
        // subitem depends on onAddSubitem.
        AddSubitemRow(onAdd = actions::onAddSubitem)
    }
}

/**
 * Row wrapper whose edit buffer is remembered per key: it is seeded from title only when a key
 * first appears, and a new key resets it.
 */
@Composable
private fun SubitemRow(
    key: String,
    divided: Boolean,
    title: String,
    done: Boolean?,
    onToggle: () -> Unit,
    onTitleCommit: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
) {
    // Owns the local edit buffer so keystrokes stay local; the title is committed only on blur.
    var text by remember(key) { mutableStateOf(title) }
    Column(modifier = modifier.fillMaxWidth()) {
        // The divider sits inside the Column that carries the drag-row modifier, so it belongs to
        // this row rather than to the list.
        if (divided) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SubitemRowContent(
            text = text,
            onTextChange = { text = it },
            title = title,
            done = done,
            onToggle = onToggle,
            onTitleCommit = onTitleCommit,
            onDelete = onDelete,
            dragHandleModifier = dragHandleModifier,
        )
    }
}

@Composable
private fun SubitemRowContent(
    text: String,
    onTextChange: (String) -> Unit,
    title: String,
    done: Boolean?,
    onToggle: () -> Unit,
    onTitleCommit: (String) -> Unit,
    onDelete: () -> Unit,
    dragHandleModifier: Modifier,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without a done flag leave the checkbox slot empty.
        if (done != null) {
            Checkbox(checked = done, onCheckedChange = { onToggle() })
        } else {
            // 40.dp fills the checkbox slot so draft rows line up with checkbox rows;
            // AddSubitemRow uses the same width.
            Spacer(Modifier.width(40.dp))
        }
        // Input is cut to 200 characters before reaching the buffer, so a longer paste is
        // truncated, not rejected.
        TextField(
            value = text,
            onValueChange = { onTextChange(it.take(200)) },
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { state ->
                    // Commit once when the field loses focus; skip if blank or unchanged.
                    if (!state.isFocused && text.isNotBlank() && text != title) {
                        // Example: title "Milk", buffer "Milk Oat" commits on blur, but buffer
                        // "Milk" or "   " commits nothing and the stored title stays as it was.
                        onTitleCommit(text)
                    }
                },
            singleLine = true,
        )
        // dragHandleModifier is applied only to this icon, not to the text field or delete button.
        Icon(
            imageVector = Icons.Outlined.DragHandle,
            contentDescription = "Drag to reorder",
            modifier = dragHandleModifier,
        )
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Delete subitem")
        }
    }
}

@Composable
private fun AddSubitemRow(onAdd: (String) -> Unit) {
    // The pending title is held with remember, so it lasts across recompositions but not across a
    // configuration change.
    var newTitle by remember { mutableStateOf("") }
    // Hoisted so the Done action's fallback path can clear focus.
    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
    // Shared by the Done key and the add button: a blank title is ignored, and a non-blank one is
    // passed on as typed and then the field is cleared.
    val add = {
        if (newTitle.isNotBlank()) {
            onAdd(newTitle)
            newTitle = ""
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Spacer mirrors the Checkbox slot in SubitemRow.
        Spacer(Modifier.width(40.dp))
        OutlinedTextField(
            value = newTitle,
            onValueChange = { newTitle = it.take(200) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("New subitem") },
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                imeAction = androidx.compose.ui.text.input.ImeAction.Done,
            ),
            keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                onDone = {
                    // When there's nothing to add, the Done press clears focus instead.
                    if (newTitle.isBlank()) {
                        // With nothing to add, Done only clears focus; with text, add() runs and
                        // focus stays, so the next subitem can be typed at once.
                        focusManager.clearFocus()
                    } else {
                        add()
                    }
                },
            ),
            singleLine = true,
        )
        // The button uses the same add lambda, so tapping it with a blank field does nothing.
        IconButton(onClick = add) { Icon(Icons.Default.Add, contentDescription = "Add subitem") }
    }
}
