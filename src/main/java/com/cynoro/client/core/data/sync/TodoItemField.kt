package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Field-level patches of a todo item: each variant carries exactly one field,
 * so a receiver applies only the field the sender changed.
 *
 * Variants are told apart on the wire by their serial names:
 * `title`, `description`, `due`, `priority`, `reminderOffset`, `assignee`,
 * `assignees`, `position` and `repeat`.
 */
@Serializable
sealed interface TodoItemField {
    /** The single top-level key this patch writes. */
    val name: String

    /**
     * The value is non-nullable, so a title can be replaced but never cleared.
     */
    @Serializable
    @SerialName("title")
    data class Title(val value: String) : TodoItemField {
        override val name get() = "title"
    }

    /**
     * A null value is still a patch: it writes null under this key.
     */
    @Serializable
    @SerialName("description")
    data class Description(val value: String?) : TodoItemField {
        override val name get() = "description"
    }

    /**
     * Date and time share one patch and one key, so changing either one resends both.
     */
    @Serializable
    @SerialName("due")
    data class Due(val date: LocalDate?, val time: LocalTime?) : TodoItemField {
        override val name get() = "due"
    }

    /**
     * Named PriorityField because a nested Priority would shadow the imported model type that its
     * own value uses.
     */
    @Serializable
    @SerialName("priority")
    data class PriorityField(val value: Priority?) : TodoItemField {
        override val name get() = "priority"
    }

    /**
     * The value is non-nullable, so this patch always sets an offset and can never clear it.
     */
    @Serializable
    @SerialName("reminderOffset")
    data class Reminder(val value: ReminderOffset) : TodoItemField {
        override val name get() = "reminderOffset"
    }

    /**
     * Single-assignee patch.
     */
    @Serializable
    @SerialName("assignee")
    data class Assignee(
        val userId: String?,
        // Defaulted, so it may be omitted on the wire.
        val displayName: String? = null,
    ) : TodoItemField {
        override val name get() = "assignee"
    }

    /**
     * Full multi-assignee list patch.
     */
    @Serializable
    @SerialName("assignees")
    data class Assignees(val users: List<AssigneeRef>) : TodoItemField {
        // Same top-level key as `Assignee`.
        override val name get() = "assignee"
    }

    @Serializable
    @SerialName("position")
    data class Position(val orderingKey: String) : TodoItemField {
        override val name get() = "position"
    }

    /**
     * Sets or clears the todo's recurrence; `settings == null` means
     * non-repeating.
     */
    @Serializable
    @SerialName("repeat")
    data class Repeat(val settings: RepeatSettings?) : TodoItemField {
        override val name get() = "repeat"
    }
}
