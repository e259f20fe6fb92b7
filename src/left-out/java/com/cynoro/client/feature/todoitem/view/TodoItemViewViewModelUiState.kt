/*
 * Bundles the deletion, link and restore states, the deleted flag and an optional item id into one
 * Dialogs value.
 */
package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel.DeletionState
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel.Dialogs
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel.LinkState
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel.RestoreState

/**
 * Passes each argument by name to the Dialogs constructor unchanged; id may be null, and nothing
 * is checked or derived here.
 */
internal fun dialogs(
    deletionState: DeletionState,
    isDeleted: Boolean,
    linkState: LinkState,
    restoreState: RestoreState,
    id: TodoItemId?,
) = Dialogs(
    deletionState = deletionState,
    isDeleted = isDeleted,
    linkState = linkState,
    restoreState = restoreState,
    id = id,
)
