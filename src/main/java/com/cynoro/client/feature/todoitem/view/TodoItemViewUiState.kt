package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.TodoList

data class TodoItemViewUiState(
    val isLoading: Boolean = true,
    val item: TodoItem? = null,
    val subitems: List<Subitem> = emptyList(),
    val list: TodoList? = null,
    /** Attachment metadata shown for the item; empty when there is none. */
    val attachments: List<Attachment> = emptyList(),
    /** Whether an attachment is openable right now. */
    val canOpenAttachments: Boolean = false,
    val errorMessage: String? = null,
    /** True while the delete confirmation dialog is shown. */
    val confirmingDelete: Boolean = false,
    /** True once the deletion has committed. */
    val isDeleted: Boolean = false,
    /**
     * True when the viewed item's parent list is soft-deleted (in the trash),
     * so this item is read-only.
     */
    val isReadOnly: Boolean = false,
    /** The other lists this item is not on; non-empty enables moving. */
    val moveTargets: List<TodoList> = emptyList(),
    /** True while the move picker is shown. */
    val choosingMoveTarget: Boolean = false,
    /** The public share link URL, null when the item is not sharable. */
    val publicLinkUrl: String? = null,
    /** True while the "enable public link" call is in flight. */
    val publicLinkBusy: Boolean = false,
    /**
     * The share link to push to the clipboard, set when a link should be
     * copied; null otherwise.
     */
    val linkToCopy: String? = null,
    /** Transient confirmation message. */
    val notice: String? = null,
    /**
     * A warning about restoring the item, kept separate from the transient
     * [notice].
     */
    val restoreWarning: String? = null,
    /** True while the restore call is in flight. */
    val restoring: Boolean = false,
    /** Set to the copy's id once a duplicate has been made. */
    val duplicate: TodoItemId? = null,
) {
    /** Restore is offered only on a read-only trash item. */
    val canRestore: Boolean get() = isReadOnly && item != null

    /**
     * Computed from moveTargets on every read rather than stored, so it cannot fall out of step
     * with that list after a copy(). The default empty list keeps moving off.
     */
    val canMove: Boolean get() = moveTargets.isNotEmpty()

    /**
     * Duplicate is offered on an item that is not read-only and whose owning
     * list is not frozen.
     */
    val canDuplicate: Boolean
        get() = !isReadOnly && item != null && list?.frozen != true

    /** Attachments can be deleted here only while the item is read-only. */
    val canDeleteAttachments: Boolean get() = isReadOnly
}
