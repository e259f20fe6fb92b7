package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Assignee
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoList
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A single immutable state object for the Task create/edit screen.
 *
 * One screen serves both create and edit, branching on [isCreateMode].
 * Create mode has no existing item to load, so it does not start loading.
 */
data class TodoItemEditUiState(
    val isCreateMode: Boolean,
    val isLoading: Boolean = !isCreateMode,
    val title: String = "",
    val description: String = "",
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    /** Chosen reminder offset, or null when none is set. */
    val reminderOffset: ReminderOffset? = null,
    /** Who the Task is assigned to; empty means Unassigned. */
    val assigneeIds: Set<UserId> = emptySet(),
    /** Cached display names of assignees, used when [members] lacks them. */
    val cachedAssignees: List<Assignee> = emptyList(),
    /** The List's Members; the picker is offered only when non-empty. */
    val members: List<Member> = emptyList(),
    val membersUnavailable: Boolean = false,
    /** Subitems already saved on the Task. */
    val subitems: List<Subitem> = emptyList(),
    /** Subitems added in this session, not yet saved. */
    val draftSubitems: List<DraftSubitem> = emptyList(),
    val repeatEnabled: Boolean = false,
    /** Repeat settings; only applied when [repeatEnabled]. */
    val repeatSettings: Repeat = Repeat(),
    /** True when the loaded Task already had repeat enabled. */
    val wasRepeating: Boolean = false,
    /** Attachments already on the Task. */
    val attachments: List<Attachment> = emptyList(),
    /** Picks added this session awaiting upload. */
    val draftAttachments: List<DraftAttachment> = emptyList(),
    /** Ids of attachments currently uploading. */
    val uploading: List<String> = emptyList(),
    /** Whether attachments can be added here. */
    val attachmentsSupported: Boolean = false,
    /** Whether exact alarms may be scheduled for reminders. */
    val exactRemindersAllowed: Boolean = true,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    /** Set once a create/edit submit succeeds. */
    val saved: Boolean = false,
    /** The user's Lists for the List picker. */
    val lists: List<TodoList> = emptyList(),
    /** The List this Task belongs to. */
    val currentListId: ListId? = null,
    /** Number of items created on this screen so far. */
    val createdCount: Int = 0,
    /**
     * Snapshot of the editable fields as last loaded. [hasUnsavedChanges]
     * compares [editedFields] against this instead of carrying a dirty flag.
     */
    val loadedFields: EditedFields? = null,
) {
    /**
     * Whether the current field values differ from what was last loaded from
     * the server. Only meaningful once loaded — false while [loadedFields] is
     * still null.
     */
    val hasUnsavedChanges: Boolean
        get() = loadedFields != null && loadedFields != editedFields()

    /**
     * Repeat settings are recorded as null while repeat is off. Editing them with the toggle off
     * therefore does not count as an unsaved change. Subitems, attachments and the chosen List are
     * not part of this snapshot, so they never affect [hasUnsavedChanges].
     */
    internal fun editedFields(): EditedFields = EditedFields(
        title = title,
        description = description,
        dueDate = dueDate,
        dueTime = dueTime,
        priority = priority,
        reminderOffset = reminderOffset,
        assigneeIds = assigneeIds,
        repeat = if (repeatEnabled) repeatSettings else null,
    )

    /**
     * Edit mode starts with isLoading true, so submit stays blocked until the load finishes. A
     * whitespace-only title also blocks it.
     */
    val canSubmit: Boolean
        get() = !isLoading && !isSubmitting && title.isNotBlank() && !repeatNeedsDueDate

    /** Repeating needs a due date to repeat from. */
    val repeatNeedsDueDate: Boolean
        get() = repeatEnabled && dueDate == null

    /** True when saving will turn off repeat on a Task that was repeating. */
    val stopsRepeatingOnSave: Boolean
        get() = wasRepeating && !repeatEnabled

    /** Whether the Member picker can be used. */
    val canPickAssignee: Boolean
        get() = members.isNotEmpty()

    /** True when the List has exactly one Member. With no Members loaded,
     *  falls back to the current List's solo flag. */
    private val isSoloList: Boolean
        get() = if (members.isEmpty()) lists.firstOrNull { it.id == currentListId }?.isSolo == true
        else members.size == 1

    /**
     * Whether the assignee row is shown: solo Lists hide it unless the Task
     * already has assignees.
     */
    val showAssigneeField: Boolean
        get() = !isSoloList || assigneeIds.isNotEmpty()

    /** Comma-separated, sorted display names, or "Unassigned" when empty. */
    val assigneeSummary: String
        get() {
            // Each id yields exactly one name. Current Members win over cached assignees, and an
            // id found in neither still counts as "a Member" rather than being dropped.
            val names = assigneeIds.map { id ->
                members.firstOrNull { it.userId == id }?.displayName
                    ?: cachedAssignees.firstOrNull { it.userId == id }?.displayName
                    ?: "a Member"
            }
            // Names are sorted case-insensitively and joined with ", ", so {"bob", "Alice"} gives
            // "Alice, bob". An empty set joins to "", which becomes "Unassigned".
            return names.sortedBy { it.lowercase() }.joinToString().ifEmpty { "Unassigned" }
        }

    /**
     * This total counts saved attachments, uploads in progress and picks not yet uploaded.
     */
    val attachmentCount: Int
        get() = attachments.size + uploading.size + draftAttachments.size

    /**
     * The cap of 5 covers saved, uploading and draft attachments together. For example, 3 saved +
     * 1 uploading + 1 draft reaches 5 and blocks further picks. Adding is also blocked while a
     * submit is in flight.
     */
    val canAddAttachments: Boolean
        get() = attachmentsSupported && !isSubmitting && attachmentCount < 5

    /** Reminder row display value: stored offset or the at-due-time default. */
    val shownReminderOffset: ReminderOffset
        get() = reminderOffset ?: ReminderOffset.AT_DUE_TIME

    /** Show the hint when a timed due date may fire as inexact after submit. */
    val showExactReminderHint: Boolean
        get() = dueTime != null && !exactRemindersAllowed
}
