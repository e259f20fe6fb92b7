package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.UserId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Render state for the todo item edit screen. One holder serves both the create and the edit
 * mode, told apart by [isCreateMode].
 */
data class TodoItemEditUiState(
    val isCreateMode: Boolean,
    val isLoading: Boolean = !isCreateMode,
    val title: String = "",
    val description: String = "",
    val dueDate: LocalDate? = null,
    val dueTime: LocalTime? = null,
    val priority: Priority? = null,
    val assigneeId: UserId? = null,
    /** Display name of the current assignee. */
    val assigneeName: String? = null,
    /** Members available as assignees. */
    val members: List<Member> = emptyList(),
    /** True when the member list could not be loaded. */
    val membersUnavailable: Boolean = false,
    /** Existing subitems of the item. */
    val subitems: List<Subitem> = emptyList(),
    val draftSubitems: List<DraftSubitem> = emptyList(),
    val repeatEnabled: Boolean = false,
    /** Repeat configuration, kept independent of the toggle. */
    val repeatSettings: Repeat = Repeat(),
    /** Whether the opened item was repeating when loaded. */
    val wasRepeating: Boolean = false,
    /** Saved attachments of the item. */
    val attachments: List<Attachment> = emptyList(),
    /** Attachments not yet saved. */
    val draftAttachments: List<DraftAttachment> = emptyList(),
    /** Local paths mid-upload; they count toward the attachment limit. */
    val uploading: List<String> = emptyList(),
    /** False when the platform cannot add attachments. */
    val attachmentsSupported: Boolean = false,
    /** Whether exact reminders are allowed; gates the exact-reminder hint. */
    val exactRemindersAllowed: Boolean = true,
    val isSubmitting: Boolean = false,
    /** User-facing save failure. */
    val errorMessage: String? = null,
    /** Set after a successful save. */
    val saved: Boolean = false,
) {
    /** Save is enabled only when not loading or submitting, the title is not blank and the repeat rule holds. */
    val canSubmit: Boolean
        get() = !isLoading && !isSubmitting && title.isNotBlank() && !repeatNeedsDueDate

    /** Repeat is enabled without a due date, which blocks saving. */
    val repeatNeedsDueDate: Boolean
        get() = repeatEnabled && dueDate == null

    /** Save clears a previously set repeat. */
    val stopsRepeatingOnSave: Boolean
        get() = wasRepeating && !repeatEnabled

    /** The assignee picker is available only when members are present. */
    val canPickAssignee: Boolean
        get() = members.isNotEmpty()

    /** Saved, uploading and draft attachments all count toward the limit. */
    val attachmentCount: Int
        get() = attachments.size + uploading.size + draftAttachments.size

    /** The add slot: supported platform, not locked mid-save, and under the five-attachment limit. */
    val canAddAttachments: Boolean
        get() = attachmentsSupported && !isSubmitting && attachmentCount < 5

    /** Shown when a due time is set but exact reminders are not allowed. */
    val showExactReminderHint: Boolean
        get() = dueTime != null && !exactRemindersAllowed
}
