package com.cynoro.client.feature.todoitem.panel

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Read [item] to learn which item the panel shows (null while closed); mutate it only through
 * [open] and [close], which guard [unsavedChanges].
 *
 * A non-null [awaitingDiscard] means a discard prompt is pending; [discard] / [keepEditing]
 * resolve the unsaved-changes guard either way.
 */
@Stable
class TodoItemPanelState {
    /** The item the panel shows, or null while closed. */
    var item: PanelItem? by mutableStateOf(null)
        private set

    // True while the item is open in the edit form.
    internal var editing: Boolean by mutableStateOf(false)

    // True when the edit form holds unconfirmed changes.
    internal var unsavedChanges: Boolean by mutableStateOf(false)

    // The action deferred while an unsaved-changes prompt awaits the user's answer.
    // Emptied by [discard] or [keepEditing].
    internal var awaitingDiscard: (() -> Unit)? by mutableStateOf(null)
        private set

    /** Show [item] in the panel. */
    fun open(item: PanelItem) {
        // Reopening the item already shown in view mode does nothing. While editing, reopening it
        // still goes through the guard and returns to view mode.
        if (item == this.item && !editing) return

        unlessUnsaved {
            this.item = item
            editing = false
        }
    }

    /** Hide the panel. */
    fun close() {
        unlessUnsaved { closeNow() }
    }

    // ---- editor-facing actions (not part of the public contract) ----

    /** Hide immediately, without regard for unsaved changes. */
    internal fun closeNow() {
        item = null
        editing = false
        unsavedChanges = false
        // This also drops a pending prompt, so a later discard does nothing.
        awaitingDiscard = null
    }

    /** Switch into edit mode. */
    internal fun startEditing() {
        editing = true
    }

    /** Back out to view mode. */
    internal fun leaveEditing() {
        unlessUnsaved { editing = false }
    }

    /** Leave edit mode, dropping the unsaved flag. */
    internal fun finishEditing() {
        editing = false
        unsavedChanges = false
    }

    /** Confirm a pending discard, resuming the deferred action. */
    internal fun discard() {
        // Both flags are cleared before the action runs, so any guarded call it makes runs at once
        // instead of prompting again.
        val action = awaitingDiscard ?: return
        awaitingDiscard = null
        unsavedChanges = false
        action()
    }

    /** Dismiss the guard, staying with the edit. */
    internal fun keepEditing() {
        awaitingDiscard = null
    }

    // ---- guard ----

    /** Runs at once, or — while editing with unsaved changes — after the discard prompt. */
    private fun unlessUnsaved(action: () -> Unit) {
        // Only one deferred action is held. A later guarded call made while a prompt is pending
        // replaces the earlier one.
        if (editing && unsavedChanges) awaitingDiscard = action else action()
    }
}
