package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One mutation of a to-do item or one of its subitems, identified by [listId] and [todoItemId].
 */
@Serializable
sealed interface Change {
    val listId: String
    val todoItemId: String

    /**
     * A key identifying the field this change touches, or `null` for changes that don't
     * target a single field.
     */
    val fieldKey: String? get() = null

    @Serializable
    @SerialName("createTodoItem")
    data class CreateTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val title: String,
        val description: String? = null,
        val dueDate: LocalDate? = null,
        val dueTime: LocalTime? = null,
        val priority: Priority? = null,
        val assigneeId: String? = null,
        val assigneeName: String? = null,
        val repeat: RepeatSettings? = null,
        /** All assignees of the new item; sent along with [assigneeId]/[assigneeName]. */
        val assignees: List<AssigneeRef> = emptyList(),
        /** How long before the due date/time the reminder fires; `null` means no reminder. */
        val reminderOffset: ReminderOffset? = null,
    ) : Change

    @Serializable
    @SerialName("setTodoItem")
    data class SetTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val field: TodoItemField,
    ) : Change {
        /**
         * Two edits of the same field on one item share a key, while other fields or items get
         * different keys. For item "a1" the key is "item:a1:" followed by the field's name.
         */
        override val fieldKey: String get() = "item:$todoItemId:${this.field.name}"
    }

    /**
     * Archives an item, recording the date it was completed on.
     */
    @Serializable
    @SerialName("archiveTodoItem")
    data class ArchiveTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val completedOn: LocalDate,
    ) : Change {
        /**
         * Archiving an item has one key per item, in the same "item:<id>:" form as field edits.
         */
        override val fieldKey: String get() = "item:$todoItemId:archive"
    }

    /**
     * fieldKey stays null here, as for creates and moves, because these changes target no single
     * field.
     */
    @Serializable
    @SerialName("deleteTodoItem")
    data class DeleteTodoItem(
        override val listId: String,
        override val todoItemId: String,
    ) : Change

    /**
     * Moves an item into the list given by [targetListId].
     */
    @Serializable
    @SerialName("moveTodoItem")
    data class MoveTodoItem(
        override val listId: String,
        override val todoItemId: String,
        val targetListId: String,
    ) : Change

    @Serializable
    @SerialName("createSubitem")
    data class CreateSubitem(
        override val listId: String,
        override val todoItemId: String,
        val subitemId: String,
        val title: String,
    ) : Change

    @Serializable
    @SerialName("setSubitem")
    data class SetSubitem(
        override val listId: String,
        override val todoItemId: String,
        val subitemId: String,
        val field: SubitemField,
    ) : Change {
        /**
         * The key uses subitemId alone, and the "subitem:" prefix keeps it apart from item keys
         * even when the ids are equal.
         */
        override val fieldKey: String get() = "subitem:$subitemId:${this.field.name}"
    }

    @Serializable
    @SerialName("deleteSubitem")
    data class DeleteSubitem(
        override val listId: String,
        override val todoItemId: String,
        val subitemId: String,
    ) : Change
}

/** A copy of this change aimed at [listId] instead of the list it was recorded against. */
internal fun Change.withListId(listId: String): Change = when (this) {
    is Change.CreateTodoItem -> copy(listId = listId)
    is Change.SetTodoItem -> copy(listId = listId)
    is Change.ArchiveTodoItem -> copy(listId = listId)
    is Change.DeleteTodoItem -> copy(listId = listId)
    is Change.MoveTodoItem -> copy(listId = listId)
    is Change.CreateSubitem -> copy(listId = listId)
    is Change.SetSubitem -> copy(listId = listId)
    is Change.DeleteSubitem -> copy(listId = listId)
}

/** The subitem a recorded change addressed, or null for changes that address no subitem. */
internal val Change.subitemId: String?
    get() = when (this) {
        is Change.CreateSubitem -> subitemId
        is Change.SetSubitem -> subitemId
        is Change.DeleteSubitem -> subitemId
        else -> null
    }

/**
 * Every assignee this create names: the [CreateTodoItem.assignees] list when it is not
 * empty, else the single [CreateTodoItem.assigneeId] (with its name), else an empty list.
 */
internal val Change.CreateTodoItem.allAssignees: List<AssigneeRef>
    get() = assignees.ifEmpty { listOfNotNull(assigneeId?.let { AssigneeRef(it, assigneeName) }) }
