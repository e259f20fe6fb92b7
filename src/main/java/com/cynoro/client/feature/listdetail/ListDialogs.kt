/*
 * Shows the list-detail screen's confirmation dialogs and edit sheet from the current
 * ListDetailUiState, and wires every button back to a ListDetailViewModel method. Each overlay
 * depends on its own state field and is checked separately, so whether two appear at once depends
 * only on what the view model sets. No state is held here: confirming or dismissing only calls the
 * view model, and each overlay stays composed until its field is cleared.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.designsystem.component.ListFormActions
import com.cynoro.client.core.designsystem.component.ListFormSheet

/**
 * Runs on every recomposition, and each block below is skipped while its field is false or null.
 */
@Composable
fun ListDialogs(uiState: ListDetailUiState, viewModel: ListDetailViewModel) {
    if (uiState.confirmingDeleteList) {
        DeleteListDialog(
            onConfirm = viewModel::onDeleteListConfirm,
            onDismiss = viewModel::onDeleteListDismiss,
        )
    }

    // The name is passed as nullable because uiState.list may be null, and the dialog supplies a
    // fallback.
    if (uiState.confirmingLeaveList) {
        LeaveListDialog(
            listName = uiState.list?.name,
            onConfirm = viewModel::onLeaveListConfirm,
            onDismiss = viewModel::onLeaveListDismiss,
        )
    }

    uiState.editSheet?.let { form ->
        EditListSheet(form = form, viewModel = viewModel)
    }

    // Tapping outside the dialog and pressing Cancel both call onRestoreDismiss, so the two paths
    // end in the same state. The title quotes the item's title, and the body shows the warning
    // carried in the confirmation.
    uiState.archive.confirmingRestore?.let { restoreConfirmation ->
        AlertDialog(
            onDismissRequest = viewModel::onRestoreDismiss,
            confirmButton = {
                TextButton(onClick = viewModel::onRestoreConfirm) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = viewModel::onRestoreDismiss) { Text("Cancel") } },
            title = { Text("Restore \"${restoreConfirmation.item.title}\"?") },
            text = { Text(restoreConfirmation.warning) },
        )
    }
}

/**
 * If listName is null, the title reads "Leave this List?".
 */
@Composable
private fun LeaveListDialog(listName: String?, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Leave") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Leave ${listName ?: "this List"}?") },
        text = { Text("You'll lose the Tasks you've shared to it — the other members' Tasks stay. You can come back only if a member re-invites you, or you create a new List of your own.") },
    )
}

/**
 * Tapping outside and pressing Cancel share one dismiss callback.
 */
@Composable
private fun DeleteListDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Delete this List?") },
        text = {
            Text(
                "This deletes the List itself, but every Task stays — the" +
                        " Tasks aren't deleted, only the List they belonged to is gone.",
            )
        },
    )
}

/** Sheet for editing the list's name, icon, colour and home visibility. */
@Composable
private fun EditListSheet(form: ListForm, viewModel: ListDetailViewModel) {
    // Every edit goes to the view model, and the values shown come from form, so a change appears
    // only once uiState.editSheet is updated.
    val actions = ListFormActions(
        onNameChange = viewModel::onEditNameChange,
        onIconChange = viewModel::onEditIconChange,
        onColourChange = viewModel::onEditColourChange,
        onShowOnHomeChange = viewModel::onEditShowOnHomeChange,
        onSubmit = viewModel::onEditListSubmit,
        onDismiss = viewModel::onEditListDismiss,
    )

    ListFormSheet(
        title = "Edit List",
        submitLabel = "Save",
        form = form,
        actions = actions,
    )
}
