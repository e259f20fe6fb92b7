package com.cynoro.client.feature.todoitem.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.NoAppToOpenException
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the view screen for one [ViewedTodoItem]: a TodoItem, its subitems and its attachments.
 *
 * - Live mode ([ViewedTodoItem.archived] = false): the item and its attachments are observed from
 *   [TodoItemRepository.observeTodoItem] and [AttachmentRepository.observeAttachments]; subitems
 *   can be checked off and the item can be deleted.
 * - Archived mode ([ViewedTodoItem.archived] = true): the item and its attachments are fetched
 *   once from [ArchiveRepository.loadTodoItem], and the screen is read-only: no subitem
 *   check-off, no delete.
 *
 * In both modes subitems are observed from [SubitemRepository] and refreshed on start, and
 * "View"/"Save" fetch an attachment's content on demand and hand it to [AttachmentFiles].
 *
 * Only the small, in-flight bits of state live in `StateFlow`s of their own:
 * - [errorMessage]: the last failed action's message, if any.
 * - [deletion]: whether a confirmation dialog is open, and whether the item was just deleted.
 * - [fetched] (archived mode only): the one-shot network result for the item + its attachments.
 *
 * Every mutating action delegates to the repositories and only surfaces a failure here; on
 * success nothing else happens, apart from a delete being marked done.
 */
class TodoItemViewViewModel(
    viewed: ViewedTodoItem,
    private val todoItemRepository: TodoItemRepository,
    private val subitemRepository: SubitemRepository,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentFiles: AttachmentFiles,
    private val archiveRepository: ArchiveRepository,
) : ViewModel() {

    /** The parent list's id. */
    private val listId = viewed.listId

    /** The id of the TodoItem to display, also the key of its observed item. */
    private val todoItemId = viewed.todoItemId

    /** Whether this screen is showing an archived item — read-only, sourced from the archive. */
    private val readOnly: Boolean = viewed.archived

    private val errorMessage = MutableStateFlow<String?>(null)
    private val deletion = MutableStateFlow(DeletionState())

    /** Archived mode only: the one-shot network result for the item + its attachments. */
    private val fetched = MutableStateFlow<Details?>(null)

    /** The item + attachments, live (from the repositories) or archived (fetched). */
    private val details: Flow<Details> = if (readOnly) {
        // Until the archive fetch completes, a null result stands in as a loading state with no
        // item, so the screen doesn't show an empty item.
        fetched.map { it ?: Details(isLoading = true, item = null, attachments = emptyList()) }
    } else {
        // combine emits only once both flows have emitted, so uiState keeps its initial value
        // until the item and its attachments have both arrived.
        combine(
            todoItemRepository.observeTodoItem(todoItemId),
            attachmentRepository.observeAttachments(todoItemId),
        ) { item, attachments -> Details(isLoading = false, item = item, attachments = attachments) }
    }

    /** The state the screen renders, as a [StateFlow]. */
    val uiState: StateFlow<TodoItemViewUiState> = combine(
        details,
        subitemRepository.observeSubitems(todoItemId),
        errorMessage,
        deletion,
    ) { details, subitems, errorMessage, deletion ->
        TodoItemViewUiState(
            isLoading = details.isLoading,
            item = details.item,
            subitems = subitems,
            attachments = details.attachments,
            canOpenAttachments = attachmentFiles.isSupported,
            errorMessage = errorMessage,
            confirmingDelete = deletion.confirming,
            isDeleted = deletion.done,
            isReadOnly = readOnly,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = TodoItemViewUiState(),
    )

    /**
     * Both launches start at construction, whether or not anything is collecting uiState, and run
     * once per ViewModel.
     */
    init {
        // Revalidate this item's subitems against the server on start (best-effort).
        viewModelScope.launch {
            // Nothing is done with what refresh returns, so it never sets errorMessage.
            subitemRepository.refresh(listId = listId, todoItemId = todoItemId)
        }
        if (readOnly) {
            // Archived mode: fetch the frozen item + attachments from the server's archive store.
            // A failure shows an error and stops the loading state with no item.
            viewModelScope.launch {
                archiveRepository.loadTodoItem(listId = listId, todoItemId = todoItemId)
                    .onSuccess { archived ->
                        fetched.value = Details(
                            isLoading = false,
                            item = archived.item,
                            attachments = archived.attachments,
                        )
                    }
                    .onFailure {
                        errorMessage.value =
                            "Couldn't load this TodoItem — check your connection and try again."
                        // A non-null value ends the loading placeholder; with a null item the
                        // screen shows the error instead of the item.
                        fetched.value = Details(isLoading = false, item = null, attachments = emptyList())
                    }
            }
        }
    }

    /** Toggle [subitem]'s done state. From the checkbox — ignored when viewing an archived item. */
    fun onToggleSubitem(subitem: Subitem) {
        // This guard keeps archived items read-only even if the checkbox is still tapped.
        if (readOnly) return
        // Clearing first means only the most recent action's failure is shown.
        errorMessage.value = null
        viewModelScope.launch {
            // The target value comes from the subitem passed in, so two taps carrying the same
            // snapshot both request the same state rather than toggling twice.
            subitemRepository.setSubitemDone(
                listId = listId,
                todoItemId = todoItemId,
                subitemId = subitem.id,
                done = !subitem.done,
            ).onFailure {
                errorMessage.value =
                    "Couldn't update \"${subitem.title}\" — check your connection and try again."
            }
        }
    }

    /** Opens [attachment] with an app on the device, its content fetched on demand. */
    fun onOpenAttachment(attachment: Attachment) {
        withAttachmentContent(attachment) { fetch ->
            try {
                // The fetcher is passed, not its result, so content is downloaded only when open
                // invokes it.
                attachmentFiles.open(attachment, fetch)
            } catch (e: NoAppToOpenException) {
                // Only a missing app is handled here; a DataError from the fetcher propagates to
                // withAttachmentContent's catch.
                errorMessage.value = "No app on this device can open ${attachment.fileName}."
            }
        }
    }

    /** Saves [attachment] to the device, its content fetched on demand. */
    fun onSaveAttachment(attachment: Attachment) {
        withAttachmentContent(attachment) { fetch ->
            attachmentFiles.saveToDevice(attachment, fetch)
        }
    }

    /**
     * Runs [action] with a fetcher for [attachment]'s content; a [DataError] on the way surfaces
     * in [errorMessage].
     */
    private fun withAttachmentContent(
        attachment: Attachment,
        action: suspend (fetch: suspend () -> ByteArray) -> Unit,
    ) {
        errorMessage.value = null
        viewModelScope.launch {
            try {
                // getOrThrow rethrows a failed fetch so it reaches the catch below. Only DataError
                // is caught; any other exception escapes the coroutine.
                action {
                    attachmentRepository.fetchContent(
                        listId = listId,
                        todoItemId = todoItemId,
                        attachmentId = attachment.id,
                    ).getOrThrow()
                }
            } catch (e: DataError) {
                errorMessage.value =
                    "Couldn't download ${attachment.fileName} — check your connection and try again."
            }
        }
    }

    /** The user tapped the delete button — shows the confirmation dialog (live mode only). */
    fun onDeleteClick() {
        // In archived mode the dialog never opens, which also keeps onDeleteConfirm unreachable
        // through the dialog.
        if (!readOnly) deletion.update { it.copy(confirming = true) }
    }

    /** The user cancelled the confirmation dialog. */
    fun onDeleteDismiss() {
        // This is safe in either mode, since it only ever closes the dialog.
        deletion.update { it.copy(confirming = false) }
    }

    /** The user confirmed the delete — removes the item, and marks the deletion done once it's gone. */
    fun onDeleteConfirm() {
        // The dialog closes before the request is made. A failure leaves it closed, and the error
        // is shown instead.
        deletion.update { it.copy(confirming = false) }
        errorMessage.value = null
        viewModelScope.launch {
            // done is set only after the repository reports success, never optimistically.
            todoItemRepository.deleteTodoItem(listId = listId, todoItemId = todoItemId)
                .onSuccess { deletion.update { it.copy(done = true) } }
                .onFailure {
                    errorMessage.value = "Couldn't delete — check your connection and try again."
                }
        }
    }

    /** The item and its attachments as loaded for the screen (live or archived). */
    private data class Details(
        val isLoading: Boolean,
        val item: TodoItem?,
        val attachments: List<Attachment>,
    )

    /** The delete flow's local state: whether the dialog is open, and whether the item is gone. */
    private data class DeletionState(
        val confirming: Boolean = false,
        val done: Boolean = false,
    )

    /**
     * With a five-second stop timeout, short gaps with no subscriber, such as a configuration
     * change, don't restart the upstream flows.
     */
    private companion object {
        /** How long the upstream flows keep running after the last subscriber leaves. */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
