package com.cynoro.client.feature.todoitem.edit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The Edit screen: the TodoItem's properties and its checklist, used both to create a TodoItem and
 * to edit one. [initialTodoItemId] null means create mode; non-null loads the existing TodoItem and
 * its checklist and switches submission to an update.
 *
 * Until the TodoItem exists, checklist entries and files are staged locally; once it does, every
 * checklist change is written as it is made.
 */
class TodoItemEditViewModel(
    private val listId: String,
    initialTodoItemId: TodoItemId?,
    private val todoItemRepository: TodoItemRepository,
    private val subitemRepository: SubitemRepository,
    private val membershipRepository: MembershipRepository,
    private val capabilities: NotificationCapabilities,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentFiles: AttachmentFiles,
) : ViewModel(), TodoItemEditActions {
    private val _uiState = MutableStateFlow(
        TodoItemEditUiState(
            isNew = initialTodoItemId == null,
            attachmentsSupported = attachmentFiles.isSupported,
        ),
    )
    val uiState: StateFlow<TodoItemEditUiState> = _uiState.asStateFlow()

    private var todoItemId: TodoItemId? = initialTodoItemId
    private var nextDraftId = 0L

    /**
     * The order the user just dropped, shown in place of the repository's list until the reorder
     * call returns. Null when no move is in flight.
     */
    private val subitemDragOverride = MutableStateFlow<List<Subitem>?>(null)

    init {
        if (initialTodoItemId != null) loadExisting(initialTodoItemId)
        loadMembers()
        viewModelScope.launch {
            // Collected for the lifetime of viewModelScope, so the flag follows changes made in
            // system settings.
            capabilities.exactRemindersAllowed.collect { allowed ->
                _uiState.update { it.copy(exactRemindersAllowed = allowed) }
            }
        }
    }

    /** Loads who can be assigned, independently of the TodoItem itself. */
    private fun loadMembers() {
        viewModelScope.launch {
            membershipRepository.getMembers(listId).fold(
                onSuccess = { members ->
                    _uiState.update { it.copy(members = members) }
                },
                onFailure = {
                    _uiState.update { it.copy(membersLoadFailed = true) }
                },
            )
        }
    }

    private fun loadExisting(id: TodoItemId) {
        viewModelScope.launch {
            val todoItem = todoItemRepository.observeTodoItem(id).first()
            _uiState.update { state ->
                if (todoItem == null) {
                    state.copy(isLoading = false, errorMessage = "This TodoItem no longer exists.")
                } else {
                    // Keep the current Repeat settings when the TodoItem has none, so switching
                    // Repeat on starts from them.
                    val repeat = todoItem.repeat ?: state.repeatSettings
                    state.copy(
                        isLoading = false,
                        title = todoItem.title,
                        description = todoItem.description.orEmpty(),
                        dueDate = todoItem.dueDate,
                        dueTime = todoItem.dueTime,
                        priority = todoItem.priority,
                        assigneeId = todoItem.assigneeId,
                        assigneeName = todoItem.assigneeName,
                        repeatEnabled = todoItem.repeat != null,
                        repeatSettings = repeat,
                        hasSavedRepeat = todoItem.repeat != null,
                    )
                }
            }
        }
        observeChildren(id)
    }

    /** Refreshes the checklist and observes the TodoItem's attachments and subitems. */
    private fun observeChildren(id: TodoItemId) {
        viewModelScope.launch { subitemRepository.refresh(listId, id) }

        viewModelScope.launch {
            attachmentRepository.observeAttachments(id).collect { attachments ->
                _uiState.update { it.copy(attachments = attachments) }
            }
        }

        viewModelScope.launch {
            // While a move is in flight, the dropped order replaces every repository emission.
            combine(subitemRepository.observeSubitems(id), subitemDragOverride) { subitems, order ->
                order ?: subitems
            }.collect { subitems ->
                _uiState.update { it.copy(subitems = subitems) }
            }
        }
    }

    override fun onTitleChange(title: String) {
        _uiState.update { it.copy(title = title) }
    }

    override fun onDescriptionChange(description: String) {
        _uiState.update { it.copy(description = description) }
    }

    override fun onDueDateChange(dueDate: LocalDate?) {
        // Clearing the date clears the time too: a time has nothing to attach to without one.
        _uiState.update { it.copy(dueDate = dueDate, dueTime = if (dueDate != null) it.dueTime else null) }
    }

    override fun onDueTimeChange(dueTime: LocalTime?) {
        _uiState.update { it.copy(dueTime = dueTime) }
    }

    override fun onPriorityChange(priority: Priority?) {
        _uiState.update { it.copy(priority = priority) }
    }

    override fun onAssigneeChange(assigneeId: UserId?) {
        _uiState.update { state ->
            val name = state.members.firstOrNull { it.userId == assigneeId }?.displayName
            state.copy(assigneeId = assigneeId, assigneeName = name)
        }
    }

    // Subitem capability

    override fun onAddSubitem(title: String) {
        val trimmed = title.trim()
        // A blank or whitespace-only title is ignored, and the stored title is trimmed.
        if (trimmed.isBlank()) return

        val id = todoItemId
        if (id == null) {
            // Not saved yet: stage the title for the create call.
            _uiState.update {
                // nextDraftId is shared with staged attachments, so no two drafts of either kind
                // share a localId.
                it.copy(draftSubitems = it.draftSubitems + DraftSubitem(nextDraftId++, trimmed))
            }
        } else {
            writeSubitem { subitemRepository.createSubitem(listId, id, trimmed) }
        }
    }

    override fun onRenameSubitem(subitemId: SubitemId, title: String) {
        val trimmed = title.trim()
        // Only saved subitems are renamed here. Staged ones go through onRenameDraftSubitem.
        val id = todoItemId ?: return
        if (trimmed.isBlank()) return
        writeSubitem { subitemRepository.renameSubitem(listId, id, subitemId, trimmed) }
    }

    override fun onToggleSubitem(subitem: Subitem) {
        val id = todoItemId ?: return
        writeSubitem { subitemRepository.setSubitemDone(listId, id, subitem.id, done = !subitem.done) }
    }

    override fun onDeleteSubitem(subitemId: SubitemId) {
        val id = todoItemId ?: return
        writeSubitem { subitemRepository.deleteSubitem(listId, id, subitemId) }
    }

    override fun onReorderSubitem(subitem: Subitem, before: Subitem?, after: Subitem?) {
        val id = todoItemId ?: return

        // The new key sits between the neighbours the row was dropped between.
        val newKey = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)
        val current = _uiState.value.subitems
        val withoutDragged = current.filterNot { it.id == subitem.id }
        val insertAt = after?.let { target ->
            withoutDragged.indexOfFirst { it.id == target.id }
        } ?: withoutDragged.size
        // Show the dropped order right away, until the reorder call returns.
        subitemDragOverride.value = withoutDragged.toMutableList().apply {
            // indexOfFirst gives -1 when after isn't in the list without the dragged row, and the
            // row then goes to the end. With after null it also goes to the end (insertAt is
            // size).
            add(if (insertAt == -1) size else insertAt, subitem.copy(orderingKey = newKey))
        }

        viewModelScope.launch {
            // Report a failed move; the override is cleared either way so the repository's order shows.
            subitemRepository.reorderSubitem(listId, id, subitem.id, newKey).onFailure {
                _uiState.update { it.copy(errorMessage = SUBITEM_FAILED_MESSAGE) }
            }
            // Runs after the call whether it succeeded or failed. The combine then falls back to
            // the repository's list.
            subitemDragOverride.value = null
        }
    }

    override fun onRenameDraftSubitem(localId: Long, title: String) {
        val trimmed = title.trim()
        if (trimmed.isBlank()) return
        _uiState.update { state ->
            state.copy(
                draftSubitems = state.draftSubitems.map { if (it.localId == localId) it.copy(title = trimmed) else it },
            )
        }
    }

    override fun onRemoveDraftSubitem(localId: Long) {
        _uiState.update {
            it.copy(draftSubitems = it.draftSubitems.filterNot { draft -> draft.localId == localId })
        }
    }

    override fun onReorderDraftSubitem(fromIndex: Int, toIndex: Int) {
        _uiState.update { state ->
            val moved = state.draftSubitems.toMutableList()
            // An index out of range leaves the state unchanged instead of throwing.
            if (fromIndex in moved.indices && toIndex in moved.indices) {
                // toIndex was checked against the original indices and refers to the list after
                // removal. For example, [a, b, c] moved from 0 to 2 becomes [b, c] and then [b, c,
                // a]; add accepts index == size.
                moved.add(toIndex, moved.removeAt(fromIndex))
                state.copy(draftSubitems = moved)
            } else {
                state
            }
        }
    }

    /** Runs a checklist write, clearing any previous error first and reporting a failure. */
    private fun writeSubitem(write: suspend () -> Result<Unit>) {
        // Cleared synchronously, so a stale error disappears as soon as the user acts, before the
        // write completes.
        _uiState.update { it.copy(errorMessage = null) }
        viewModelScope.launch {
            write().onFailure {
                _uiState.update { it.copy(errorMessage = SUBITEM_FAILED_MESSAGE) }
            }
        }
    }

    // Repeat capability

    override fun onRepeatChange(repeat: Repeat?) {
        _uiState.update { state ->
            if (repeat == null) {
                // Only the flag changes. repeatSettings is kept, so switching Repeat back on
                // restores the last values.
                state.copy(repeatEnabled = false)
            } else {
                state.copy(
                    repeatEnabled = true,
                    // Keep the interval and lead days within bounds.
                    repeatSettings = repeat.copy(
                        intervalCount = repeat.intervalCount.coerceIn(1, MAX_INTERVAL_COUNT),
                        revealLeadDays = repeat.revealLeadDays.coerceIn(0, MAX_REVEAL_LEAD_DAYS),
                    ),
                )
            }
        }
    }

    // Attachment capability

    override fun onAddAttachments() {
        viewModelScope.launch {
            val picked = attachmentFiles.pick()
            if (picked.isEmpty()) return@launch // the person backed out of the picker
            val accepted = acceptWithinLimits(picked)

            val id = todoItemId
            if (id == null) {
                // Not saved yet: stage the files to upload once the TodoItem is created.
                val drafts = accepted.map { DraftAttachment(nextDraftId++, it) }
                _uiState.update { it.copy(draftAttachments = it.draftAttachments + drafts) }
            } else {
                // Per file, and in series, so a failure names the file rather than vanishing into
                // one message for however many were picked.
                accepted.forEach { file ->
                    upload(id, file)?.let { problem ->
                        _uiState.update { it.copy(errorMessage = problem) }
                    }
                }
            }
        }
    }

    override fun onRemoveDraftAttachment(localId: Long) {
        _uiState.update {
            it.copy(draftAttachments = it.draftAttachments.filterNot { draft -> draft.localId == localId })
        }
    }

    override fun onDeleteAttachment(attachmentId: AttachmentId) {
        val id = todoItemId ?: return
        // Cleared up front, like the checklist writes, so only this delete's failure can show.
        _uiState.update { it.copy(errorMessage = null) }
        viewModelScope.launch {
            attachmentRepository.delete(listId, id, attachmentId).onFailure {
                _uiState.update {
                    it.copy(errorMessage = "Couldn't delete the attachment — check your connection and try again.")
                }
            }
        }
    }

    /**
     * Cuts [picked] down to what a TodoItem can still take (at most five attachments, each at most
     * 20 MB), saying what was dropped and why.
     */
    private fun acceptWithinLimits(picked: List<PickedFile>): List<PickedFile> {
        val freeSlots = 5 - _uiState.value.attachmentCount
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, and a file of exactly that size
        // passes. Oversized files take up no slot, so they never push a valid file out.
        val (oversized, sized) = picked.partition { it.sizeBytes > 20L * 1024 * 1024 }
        // freeSlots is negative once attachmentCount is above 5, and take throws on a negative
        // count. Clamping to 0 turns that into "accept none". For example, 3 attached and 4 picked
        // gives 2 accepted and 2 dropped.
        val accepted = sized.take(freeSlots.coerceAtLeast(0))
        val dropped = sized.drop(accepted.size)

        val messages = buildList {
            oversized.forEach { add("${it.name} is larger than 20 MB.") }
            if (dropped.isNotEmpty()) {
                add(
                    "A TodoItem can have at most 5 attachments — " +
                        "${dropped.joinToString { it.name }} ${if (dropped.size == 1) "wasn't" else "weren't"} added.",
                )
            }
        }
        // This always overwrites errorMessage, so a pick with nothing dropped clears an earlier
        // error. With no messages, joinToString gives an empty string, which becomes null.
        _uiState.update { it.copy(errorMessage = messages.joinToString(" ").ifBlank { null }) }
        return accepted
    }

    /** Uploads one file, returning the failure as copy rather than throwing, or null when it went up. */
    private suspend fun upload(todoItemId: TodoItemId, file: PickedFile): String? {
        // The name is removed again after the call returns, whatever the result.
        _uiState.update { it.copy(uploading = it.uploading + file.name) }
        val result = attachmentRepository.upload(listId, todoItemId, file)
        _uiState.update { it.copy(uploading = it.uploading - file.name) }

        // Returns null when the upload succeeded.
        return result.exceptionOrNull()?.let { uploadFailureMessage(file.name, it) }
    }

    private fun uploadFailureMessage(name: String, error: Throwable): String =
        when ((error as? DataError.Rejected)?.code) {
            "TOO_MANY_ATTACHMENTS" -> "A TodoItem can have at most 5 attachments — $name wasn't added."
            "UNSUPPORTED_ATTACHMENT_TYPE" -> "$name isn't a supported file type."
            "ATTACHMENT_TOO_LARGE" -> "$name is larger than 20 MB."
            else -> "Couldn't upload $name — check your connection and try again."
        }

    // Reminder capability

    override fun onAllowExactReminders() {
        capabilities.openExactReminderSettings()
    }

    override fun onSubmit() {
        // The form is a snapshot taken before the launch, so edits made during submission are not
        // sent.
        val form = _uiState.value
        if (!form.canSubmit) return

        // Set before launching, so the state shows isSubmitting from the moment onSubmit returns.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }

        val title = form.title.trim()
        // A blank description is sent as null, not as an empty string.
        val description = form.description.trim().ifBlank { null }
        // A disabled Repeat sends null even though repeatSettings is kept.
        val repeat = form.repeatSettings.takeIf { form.repeatEnabled }

        val draft = TodoItemDraft(
            title = title,
            description = description,
            dueDate = form.dueDate,
            dueTime = form.dueTime,
            priority = form.priority,
            assigneeId = form.assigneeId,
            repeat = repeat,
        )

        viewModelScope.launch {
            val existingId = todoItemId
            if (existingId != null) {
                todoItemRepository.updateTodoItem(listId, existingId, draft).fold(
                    onSuccess = { _uiState.update { it.copy(isSubmitting = false, saved = true) } },
                    onFailure = {
                        _uiState.update { it.copy(isSubmitting = false, errorMessage = SAVE_FAILED_MESSAGE) }
                    },
                )
            } else {
                // Staged subitem titles go up with the create call; staged files are uploaded once
                // the TodoItem exists.
                todoItemRepository.createTodoItem(listId, draft, form.draftSubitems.map { it.title }).fold(
                    onSuccess = { uploadDraftsOf(it, form.draftAttachments) },
                    onFailure = {
                        _uiState.update { it.copy(isSubmitting = false, errorMessage = SAVE_FAILED_MESSAGE) }
                    },
                )
            }
        }
    }

    /**
     * Uploads the staged files to the newly created TodoItem and closes the screen. If any fail, the
     * screen stays open on the saved TodoItem, now in edit mode, and names the files to add again.
     */
    private suspend fun uploadDraftsOf(todoItemId: TodoItemId, drafts: List<DraftAttachment>) {
        this.todoItemId = todoItemId

        // upload runs inside the filter, so the staged files go up one at a time, in staging
        // order, and each exactly once. A draft is kept as failed only when upload returned a
        // message.
        val failed = drafts.filter { draft -> upload(todoItemId, draft.file)?.let { draft } != null }
        if (failed.isEmpty()) {
            _uiState.update { it.copy(isSubmitting = false, saved = true) }
            return
        }

        _uiState.update {
            it.copy(
                isSubmitting = false,
                isNew = false,
                // The TodoItem exists now: switch to edit mode and show the server's list.
                draftSubitems = emptyList(),
                draftAttachments = emptyList(),
                errorMessage = if (failed.size == 1) {
                    "Couldn't upload ${failed.single().file.name} — try adding it again."
                } else {
                    "Couldn't upload ${failed.joinToString { it.file.name }} — try adding them again."
                },
            )
        }
        // Reached only when an upload failed. On full success the screen closes, so nothing needs
        // observing.
        observeChildren(todoItemId)
    }

    private companion object {
        /** Shown after a checklist write fails. */
        const val SUBITEM_FAILED_MESSAGE =
            "Couldn't update the checklist — check your connection and try again."

        /** Shown when saving the TodoItem fails. */
        const val SAVE_FAILED_MESSAGE =
            "Couldn't save — check your connection and try again."

        /** Upper bound for a Repeat's interval count. */
        const val MAX_INTERVAL_COUNT = 999

        /** Upper bound for a Repeat's reveal lead days. */
        const val MAX_REVEAL_LEAD_DAYS = 365
    }
}
