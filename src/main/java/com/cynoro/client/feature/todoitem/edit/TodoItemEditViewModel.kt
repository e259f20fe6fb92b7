package com.cynoro.client.feature.todoitem.edit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Drives creating and editing a to-do Item.
 */
class TodoItemEditViewModel(
    private val listId: ListId,
    /** The Item being edited, or `null` when creating a new one. */
    initialTodoItemId: TodoItemId?,
    private val todoItemRepository: TodoItemRepository,
    private val subitemRepository: SubitemRepository,
    private val membershipRepository: MembershipRepository,
    private val capabilities: NotificationCapabilities,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentFiles: AttachmentFiles,
    /** The user's lists, observed to look up the one this form belongs to. */
    private val listRepository: ListRepository,
    /** Supplies the default reminder offset applied to a new form. */
    private val preferencesRepository: PreferencesRepository,
) : ViewModel(), TodoItemEditActions {
    private var todoItemId: TodoItemId? = initialTodoItemId

    private val _uiState = MutableStateFlow(
        TodoItemEditUiState(
            isCreateMode = initialTodoItemId == null,
            attachmentsSupported = attachmentFiles.isSupported,
            currentListId = listId,
        ),
    )
    val uiState: StateFlow<TodoItemEditUiState> = _uiState.asStateFlow()

    /** Source of local ids for draft subitems and draft attachments. */
    private var nextDraftId = 0L

    /** The user's default reminder offset — new forms start on it. */
    private var defaultReminderOffset: ReminderOffset? = null

    /**
     * Subitem order a drag has produced but the server hasn't confirmed yet. Cleared once the
     * reorder request returns.
     */
    private val subitemDragOverride = MutableStateFlow<List<Subitem>?>(null)

    /** Held while an Item is being created. */
    private val creating = Mutex()

    /** The collectors started by [observeChildren] for the Item currently in the form. */
    private var childrenJob: Job? = null

    init {
        if (initialTodoItemId != null) {
            loadExisting(initialTodoItemId)
        }
        loadMembers()
        viewModelScope.launch {
            preferencesRepository.observeDefaultReminderOffset().collect { offset ->
                defaultReminderOffset = offset
                // Only a new form takes the preference. An edited Item keeps its own offset, even
                // if the preference arrives after loading.
                _uiState.update { state ->
                    if (state.isCreateMode) {
                        state.copy(reminderOffset = offset)
                    } else {
                        state
                    }
                }
            }
        }
        viewModelScope.launch {
            listRepository.observeLists().collect { lists ->
                _uiState.update { it.copy(lists = lists) }
            }
        }
        // Watched for the whole lifetime of the screen rather than read once.
        viewModelScope.launch {
            capabilities.exactRemindersAllowed.collect { allowed ->
                _uiState.update { it.copy(exactRemindersAllowed = allowed) }
            }
        }
    }

    private fun loadMembers() {
        viewModelScope.launch {
            membershipRepository.getMembers(listId)
                .onSuccess { members -> _uiState.update { it.copy(members = members, membersUnavailable = false) } }
                .onFailure { _uiState.update { state -> state.copy(membersUnavailable = true) } }
        }
    }

    private fun loadExisting(id: TodoItemId) {
        viewModelScope.launch {
            // Reads one snapshot only. Later changes to the stored Item don't refresh the form
            // fields.
            val item = todoItemRepository.observeTodoItem(id).first()
            _uiState.update { state ->
                if (item == null) {
                    // Loading ends even when the Item is missing, so the error can be shown.
                    state.copy(isLoading = false, errorMessage = "This Item no longer exists.")
                } else {
                    state.copy(
                        isLoading = false,
                        title = item.title,
                        description = item.description ?: "",
                        dueDate = item.dueDate,
                        dueTime = item.dueTime,
                        priority = item.priority,
                        reminderOffset = item.reminderOffset,
                        assigneeIds = item.assigneeIds,
                        cachedAssignees = item.assignees,
                        repeatEnabled = item.repeat != null,
                        // Keep the last recurrence settings around so toggling off and on again
                        // restores them.
                        repeatSettings = item.repeat ?: state.repeatSettings,
                        wasRepeating = item.repeat != null,
                    ).let {
                        // Snapshot of the loaded fields.
                        it.copy(loadedFields = it.editedFields())
                    }
                }
            }
        }
        observeChildren(id)
    }

    /** Watches the children of [id] and refreshes their cache — used by [loadExisting] and [uploadDraftsOf]. */
    private fun observeChildren(id: TodoItemId) {
        // Launched on its own so that observing doesn't wait for the refresh.
        viewModelScope.launch { subitemRepository.refresh(listId, id) }
        childrenJob = viewModelScope.launch {
            launch {
                attachmentRepository.observeAttachments(id).collect { items ->
                    _uiState.update { it.copy(attachments = items) }
                }
            }
            launch {
                // While a drag override is set it hides the stored list entirely.
                combine(subitemRepository.observeSubitems(id), subitemDragOverride) { stored, override ->
                    override ?: stored
                }.collect { subitems ->
                    _uiState.update { it.copy(subitems = subitems) }
                }
            }
        }
    }

    override fun onTitleChange(title: String) {
        _uiState.update { it.copy(title = title.take(MAX_TITLE_LENGTH)) }
    }

    override fun onDescriptionChange(description: String) {
        _uiState.update { it.copy(description = description.take(MAX_DESCRIPTION_LENGTH)) }
    }

    override fun onDueDateChange(dueDate: LocalDate?) {
        // Dropping the date also drops the time: a time of day has no meaning without one.
        _uiState.update { it.copy(dueDate = dueDate, dueTime = if (dueDate != null) it.dueTime else null) }
    }

    override fun onDueTimeChange(dueTime: LocalTime?) {
        _uiState.update { it.copy(dueTime = dueTime) }
    }

    override fun onPriorityChange(priority: Priority?) {
        _uiState.update { it.copy(priority = priority) }
    }

    override fun onReminderOffsetChange(offset: ReminderOffset) {
        _uiState.update { it.copy(reminderOffset = offset) }
    }

    override fun onAssigneesChange(assigneeIds: Set<UserId>) {
        _uiState.update { it.copy(assigneeIds = assigneeIds) }
    }

    override fun onAddSubitem(title: String) {
        val cleanTitle = title.trim().take(MAX_SUBITEM_TITLE_LENGTH)
        // Titles that are blank after trimming are ignored.
        if (cleanTitle.isBlank()) return
        val id = todoItemId
        if (id == null) {
            // No Item to attach the subitem to yet — queue it; it's created alongside the item on submit.
            _uiState.update {
                // Ids are unique within this ViewModel and are shared with draft attachments.
                it.copy(draftSubitems = it.draftSubitems + DraftSubitem(localId = nextDraftId++, title = cleanTitle))
            }
        } else {
            writeSubitem { subitemRepository.createSubitem(listId, id, cleanTitle) }
        }
    }

    override fun onRenameSubitem(subitemId: SubitemId, title: String) {
        val cleanTitle = title.trim().take(MAX_SUBITEM_TITLE_LENGTH)
        // Renames need a saved Item. Draft subitems are renamed through onRenameDraftSubitem.
        val id = todoItemId ?: return
        if (cleanTitle.isBlank()) return
        writeSubitem { subitemRepository.renameSubitem(listId, id, subitemId, cleanTitle) }
    }

    override fun onToggleSubitem(subitem: Subitem) {
        val id = todoItemId ?: return
        // The new state is the opposite of the done flag on the subitem passed in, not of any
        // newer stored value.
        writeSubitem { subitemRepository.setSubitemDone(listId, id, subitem.id, done = !subitem.done) }
    }

    override fun onDeleteSubitem(subitemId: SubitemId) {
        val id = todoItemId ?: return
        writeSubitem { subitemRepository.deleteSubitem(listId, id, subitemId) }
    }

    override fun onReorderSubitem(subitem: Subitem, before: Subitem?, after: Subitem?) {
        val id = todoItemId ?: return
        // A null neighbour key stands for the open start or end of the list.
        val newKey = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)
        // Move it locally first, so the drag is answered by the drop rather than by a server round trip.
        val current = _uiState.value.subitems
        val withoutDragged = current.filterNot { it.id == subitem.id }
        // The dragged subitem goes in just before after. With no after, or with after no longer in
        // the list (index -1), it is appended. For example, with [A, B, C], dragging C between A
        // and B gives before = A and after = B. Without C that is [A, B], insertAt = 1, and the
        // result is [A, C, B].
        val insertAt = after?.let { after -> withoutDragged.indexOfFirst { it.id == after.id } } ?: withoutDragged.size
        val reordered = withoutDragged.toMutableList().apply {
            add(if (insertAt == -1) size else insertAt, subitem.copy(orderingKey = newKey))
        }
        // Fed through the combine with the subitem list, so the new order shows before the server confirms it.
        subitemDragOverride.value = reordered
        // A failed reorder is reported; clearing the override falls back to the stored order.
        viewModelScope.launch {
            subitemRepository.reorderSubitem(listId, id, subitem.id, newKey).onFailure { error ->
                _uiState.update {
                    it.copy(
                        errorMessage = error.failureMessage(CHECKLIST_FAILED),
                    )
                }
            }
            // Cleared only once the attempt returns.
            subitemDragOverride.value = null
        }
    }

    override fun onRenameDraftSubitem(localId: Long, title: String) {
        val cleanTitle = title.trim().take(MAX_SUBITEM_TITLE_LENGTH)
        if (cleanTitle.isBlank()) return
        _uiState.update { state ->
            state.copy(
                draftSubitems = state.draftSubitems.map {
                    if (it.localId == localId) it.copy(title = cleanTitle) else it
                },
            )
        }
    }

    override fun onRemoveDraftSubitem(localId: Long) {
        _uiState.update { state -> state.copy(draftSubitems = state.draftSubitems.filterNot { it.localId == localId }) }
    }

    override fun onReorderDraftSubitem(fromIndex: Int, toIndex: Int) {
        _uiState.update { state ->
            val reordered = state.draftSubitems.toMutableList()
            // Out-of-range indices leave the drafts unchanged.
            if (fromIndex !in reordered.indices || toIndex !in reordered.indices) return@update state
            // toIndex refers to the list after removal. With [a, b, c], moving 0 to 2 gives [b, c,
            // a].
            reordered.add(toIndex, reordered.removeAt(fromIndex))
            state.copy(draftSubitems = reordered)
        }
    }

    override fun onRepeatChange(repeat: Repeat?) {
        _uiState.update { state ->
            if (repeat == null) {
                // repeatSettings is kept, so turning the repeat back on restores it.
                state.copy(repeatEnabled = false)
            } else {
                // Clamp the interval and lead days to their allowed ranges, then normalize.
                state.copy(
                    repeatEnabled = true,
                    repeatSettings = repeat.copy(
                        intervalCount = repeat.intervalCount.coerceIn(1, MAX_INTERVAL_COUNT),
                        revealLeadDays = repeat.revealLeadDays.coerceIn(0, MAX_REVEAL_LEAD_DAYS),
                    ).normalized(),
                )
            }
        }
    }

    override fun onAddAttachments() {
        viewModelScope.launch {
            val picked = attachmentFiles.pick()
            if (picked.isEmpty()) return@launch
            val files = acceptWithinLimits(picked)
            val id = todoItemId
            if (id == null) {
                // No Item yet — queue the files; they're uploaded once it exists.
                val drafts = files.map { DraftAttachment(nextDraftId++, it) }
                _uiState.update { state ->
                    state.copy(draftAttachments = state.draftAttachments + drafts)
                }
            } else {
                // Files upload one at a time. Each failure overwrites errorMessage, so only the
                // last failure stays visible.
                files.forEach { file -> upload(id, file)?.let { message -> _uiState.update { it.copy(errorMessage = message) } } }
            }
        }
    }

    override fun onRemoveDraftAttachment(localId: Long) {
        _uiState.update { state ->
            state.copy(draftAttachments = state.draftAttachments.filterNot { it.localId == localId })
        }
    }

    override fun onDeleteAttachment(attachmentId: AttachmentId) {
        val id = todoItemId ?: return
        // The previous error is cleared before the delete starts, so only this delete's outcome is
        // shown.
        _uiState.update { it.copy(errorMessage = null) }
        viewModelScope.launch {
            attachmentRepository.delete(listId, id, attachmentId)
                .onFailure { error -> _uiState.update { it.copy(errorMessage = error.failureMessage("Couldn't delete the attachment")) } }
        }
    }

    /**
     * Applies the per-Item attachment limits to a fresh pick: files over 20 MB are dropped outright,
     * and enough of the rest to stay within 5 attachments are kept in order. Anything dropped is named
     * back to the user. Returns the accepted files.
     */
    private fun acceptWithinLimits(picked: List<PickedFile>): List<PickedFile> {
        // Can be negative when attachmentCount already exceeds the limit, so it is floored at 0
        // below. For example, with 3 attachments and a pick of four files where one is over 20 MB:
        // 1 is oversized, 3 fit, free = 2, 2 are kept and 1 is dropped.
        val free = MAX_ATTACHMENT_COUNT - _uiState.value.attachmentCount
        val (oversized, fitting) = picked.partition { it.sizeBytes > MAX_ATTACHMENT_BYTES }
        val kept = fitting.take(free.coerceAtLeast(0))
        val dropped = fitting.drop(kept.size)
        val notices = buildList {
            addAll(oversized.map { "${it.name} is larger than 20 MB." })
            if (dropped.isNotEmpty()) add("An Item can have at most $MAX_ATTACHMENT_COUNT attachments — ${dropped.joinToString { it.name }} ${if (dropped.size == 1) "wasn't" else "weren't"} added.")
        }
        // Every pick replaces the current error. When there is nothing to report, the blank string
        // becomes null and clears an older message.
        _uiState.update { it.copy(errorMessage = notices.joinToString(" ").ifBlank { null }) }
        return kept
    }

    /**
     * Uploads [file] to Item [id]. Returns `null` on success, or an error message to surface.
     */
    private suspend fun upload(id: TodoItemId, file: PickedFile): String? {
        // Tracked by name while the upload runs.
        _uiState.update { it.copy(uploading = it.uploading + file.name) }
        val result = attachmentRepository.upload(listId, id, file)
        _uiState.update { it.copy(uploading = it.uploading - file.name) }
        return result.exceptionOrNull()?.let { uploadFailureMessage(file.name, it) }
    }

    /** Maps an upload failure to a user-facing message (always naming the file). */
    private fun uploadFailureMessage(name: String, error: Throwable): String = when ((error as? DataError.Rejected)?.code) {
        "TOO_MANY_ATTACHMENTS" -> "An Item can have at most $MAX_ATTACHMENT_COUNT attachments — $name wasn't added."
        "STORAGE_QUOTA_EXCEEDED" -> "$name wasn't added. ${error.message ?: ""}".trim()
        "UNSUPPORTED_ATTACHMENT_TYPE" -> "$name isn't a supported file type."
        "ATTACHMENT_TOO_LARGE" -> "$name is larger than 20 MB."
        else -> error.failureMessage("Couldn't upload $name")
    }

    override fun onAllowExactReminders() {
        capabilities.openExactReminderSettings()
    }

    override fun onSubmit() = submit(thenContinue = false)

    override fun onSubmitAndContinue() = submit(thenContinue = true)

    /**
     * Clears the form for a new Item.
     */
    fun onReset() {
        // Without an id, the next submit creates a new Item.
        todoItemId = null
        childrenJob?.cancel()
        childrenJob = null
        _uiState.update { state -> cleared(state) }
    }

    /**
     * A fresh form with the default reminder re-applied, keeping the members, the capability flags,
     * the created count and the form's List.
     */
    private fun cleared(state: TodoItemEditUiState): TodoItemEditUiState = TodoItemEditUiState(
        isCreateMode = true,
        reminderOffset = defaultReminderOffset,
        members = state.members,
        membersUnavailable = state.membersUnavailable,
        attachmentsSupported = state.attachmentsSupported,
        exactRemindersAllowed = state.exactRemindersAllowed,
        createdCount = state.createdCount,
        lists = state.lists,
        currentListId = state.currentListId,
    )

    /**
     * Saves the form; does nothing unless it can be submitted.
     */
    private fun submit(thenContinue: Boolean) {
        val form = _uiState.value
        if (!form.canSubmit) return
        // A new Item without files to upload is acknowledged at once: the form is cleared for the
        // next one while the save runs.
        val acknowledgeNow = thenContinue && todoItemId == null && form.draftAttachments.isEmpty()
        if (acknowledgeNow) {
            _uiState.update { state -> cleared(state).copy(createdCount = state.createdCount + 1) }
        } else {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        }

        val title = form.title.trim()
        // A blank description is saved as null rather than an empty string.
        val description = form.description.trim().ifBlank { null }
        // A disabled repeat is saved as null, even though its settings stay in the form.
        val repeat = if (form.repeatEnabled) form.repeatSettings else null

        val draft = TodoItemDraft(
            title = title,
            description = description,
            dueDate = form.dueDate,
            dueTime = form.dueTime,
            priority = form.priority,
            assigneeIds = form.assigneeIds,
            repeat = repeat,
            reminderOffset = form.reminderOffset,
        )
        viewModelScope.launch {
            val id = todoItemId
            if (id == null) {
                // Create the Item with its queued subitems, then upload its queued files.
                createWithSubitems(draft, form)
                    .onSuccess { created ->
                        if (!acknowledgeNow) uploadDraftsOf(created, form.draftAttachments, thenContinue)
                    }
                    .onFailure {
                        // When acknowledged early, isSubmitting was never set and the form already
                        // belongs to the next Item, so nothing is reset here.
                        if (!acknowledgeNow) _uiState.update { it.copy(isSubmitting = false) }
                    }
            } else {
                // Success closes the form by setting saved. Failure keeps the form open with
                // the error shown.
                todoItemRepository.updateTodoItem(listId, id, draft)
                    .onSuccess { _uiState.update { it.copy(isSubmitting = false, saved = true) } }
                    .onFailure { error -> saveFailed(error) }
            }
        }
    }

    /** Creates the Item with its queued subitems, one create at a time. */
    private suspend fun createWithSubitems(draft: TodoItemDraft, form: TodoItemEditUiState): Result<TodoItemId> = creating.withLock {
        // The queued subitems are sent with the create request.
        todoItemRepository.createTodoItem(listId, draft, form.draftSubitems.map { it.title })
            .onFailure { error ->
                _uiState.update {
                    it.copy(
                        // Keep a title typed since the press; otherwise restore the one that failed.
                        title = it.title.ifBlank { form.title },
                        errorMessage = error.failureMessage("Couldn't save ${form.title.trim()}"),
                    )
                }
            }
    }

    /**
     * Reports a failed save and ends the saving state.
     */
    private fun saveFailed(error: Throwable) {
        _uiState.update { state ->
            state.copy(
                isSubmitting = false,
                errorMessage = error.failureMessage("Couldn't save"),
            )
        }
    }

    private suspend fun uploadDraftsOf(id: TodoItemId, drafts: List<DraftAttachment>, thenContinue: Boolean) {
        // Set before the uploads, so the form points at the created Item if it stays on screen to
        // retry failed files.
        todoItemId = id
        // Uploads need the new id, so they can only start now. Failures are collected and reported together.
        val failed = drafts.mapNotNull { draft -> draft.takeIf { upload(id, it.file) != null } }.map { it.file.name }
        val anyFailed = failed.isNotEmpty()
        val errorMessage = when {
            failed.isEmpty() -> null
            failed.size == 1 -> "Couldn't upload ${failed.single()} — try adding it again."
            else -> "Couldn't upload ${failed.joinToString()} — try adding them again."
        }
        if (anyFailed) {
            // The Item is saved; the form now edits it so the failed files can be added again.
            _uiState.update {
                it.copy(
                    isCreateMode = false,
                    draftSubitems = emptyList(),
                    draftAttachments = emptyList(),
                    isSubmitting = false,
                    errorMessage = errorMessage,
                )
            }
            // Starts watching the saved Item, so the files that did upload and the subitems
            // created with it show up in the form.
            observeChildren(id)
            return
        }
        // Without continue, the form finishes. With continue, it is cleared for the next Item.
        if (thenContinue) {
            // Cleared again so the next submit creates a new Item instead of updating this one.
            todoItemId = null
            _uiState.update { state -> cleared(state).copy(createdCount = state.createdCount + 1) }
        } else {
            _uiState.update { it.copy(isSubmitting = false, saved = true) }
        }
    }

    /**
     * Runs a subitem mutation, clearing any previous error and reporting a failure.
     */
    private fun writeSubitem(write: suspend () -> Result<Unit>) {
        // Cleared before the write starts, so a stale error doesn't stay next to a new action.
        _uiState.update { it.copy(errorMessage = null) }
        viewModelScope.launch { write().onFailure { error -> _uiState.update { it.copy(errorMessage = error.failureMessage(CHECKLIST_FAILED)) } } }
    }

    private companion object {
        const val MAX_TITLE_LENGTH = 200
        const val MAX_DESCRIPTION_LENGTH = 5_000

        const val CHECKLIST_FAILED = "Couldn't update the checklist"
        private const val MAX_SUBITEM_TITLE_LENGTH = 200

        /** Upper bounds for a repeat's interval count and reveal lead days. */
        const val MAX_INTERVAL_COUNT = 999
        const val MAX_REVEAL_LEAD_DAYS = 365

        /** Per-Item attachment limits, checked when files are picked. */
        private const val MAX_ATTACHMENT_BYTES = 20L * 1024 * 1024

        private const val MAX_ATTACHMENT_COUNT = 5
    }
}
