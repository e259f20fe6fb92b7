package com.cynoro.client.feature.todoitem.view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.NoAppToOpenException
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.legal.PublicLinks
import com.cynoro.client.core.data.link.LinkSharing
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.PublicLinkRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Binds the Item view screen to [TodoItemRepository]. Opening the screen refreshes the Item's
 * Subitems once, in the background; thereafter the screen observes the cache.
 *
 * Moving picks a target from the other, unfrozen Lists.
 */
class TodoItemViewViewModel(
    viewed: ViewedTodoItem,
    private val todoItemRepository: TodoItemRepository,
    private val subitemRepository: SubitemRepository,
    private val attachmentRepository: AttachmentRepository,
    private val attachmentFiles: AttachmentFiles,
    private val archiveRepository: ArchiveRepository,
    listRepository: ListRepository,
    private val publicLinkRepository: PublicLinkRepository,
    private val publicLinks: PublicLinks,
    private val linkSharing: LinkSharing,
) : ViewModel() {
    /**
     * Where the Item lives. It follows the List the observed Item reports, so a move is picked up.
     */
    private var listId: ListId = viewed.listId

    private val todoItemId: TodoItemId = viewed.todoItemId

    /**
     * Whether the Item arrived from the archive. Restoring the Item flips it off.
     */
    private val archived = MutableStateFlow(viewed.archived)

    /**
     * The last failure to show; cleared when a new action starts.
     */
    private val errorMessage = MutableStateFlow<String?>(null)

    private val deletion = MutableStateFlow(DeletionState())
    private val choosingMoveTarget = MutableStateFlow(false)
    private val linkState = MutableStateFlow(LinkState())

    /**
     * Progress of a restore; a warning from the preview waits here for confirmation.
     */
    private val restoreState = MutableStateFlow(RestoreState())

    /**
     * The copy a duplicate produced, held so the view can offer to undo it.
     */
    private val duplicate = MutableStateFlow<TodoItemId?>(null)

    /**
     * The Item loaded from the archive for read-only viewing.
     */
    private val fetched = MutableStateFlow<Details?>(null)

    /**
     * The archive's copy while read-only, otherwise the live Item and its Attachments.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val details = archived.flatMapLatest { archived ->
        when {
            // A null fetched means the archive load has not finished, so a loading placeholder is
            // shown.
            archived -> fetched.map { d -> d ?: Details(isLoading = true, item = null, attachments = emptyList()) }
            else -> combine(
                todoItemRepository.observeTodoItem(todoItemId),
                attachmentRepository.observeAttachments(todoItemId),
            ) { item, attachments -> Details(isLoading = false, item = item, attachments = attachments) }
        }
    }

    /**
     * The typed combine overloads take at most five flows, so the five dialog flows are folded
     * into Dialogs first and passed as one.
     */
    val uiState: StateFlow<TodoItemViewUiState> = combine(
        details,
        subitemRepository.observeSubitems(todoItemId),
        listRepository.observeLists(),
        errorMessage,
        combine(
            deletion,
            choosingMoveTarget,
            linkState,
            restoreState,
            duplicate,
        ) { deletion, choosingMove, link, restore, duplicate ->
            Dialogs(deletion, choosingMove, link, restore, duplicate)
        },
    ) { details, subitems, lists, errorMessage, dialogs ->
        val (deletion, choosingMove, link, restore, duplicate) = dialogs
        // Side effect inside the combine: each emission of the observed Item updates listId, so
        // later actions address the List it was moved to. An archived Item with a failed load
        // keeps the List it was opened with.
        details.item?.let { listId = it.listId }
        val list = lists.firstOrNull { it.id == listId }
        val readOnly = archived.value
        // Excludes the current List and frozen Lists. A read-only Item has no targets.
        val moveTargets = if (readOnly) emptyList() else lists.filter { it.id != listId && !it.frozen }
        // The move dialog is only reported as open while there is somewhere to move to. A link
        // notice takes precedence over a restore notice.
        TodoItemViewUiState(
            isLoading = details.isLoading,
            item = details.item,
            subitems = subitems,
            list = list,
            attachments = details.attachments,
            canOpenAttachments = attachmentFiles.isSupported,
            errorMessage = errorMessage,
            confirmingDelete = deletion.confirming,
            isDeleted = deletion.done,
            isReadOnly = readOnly,
            moveTargets = moveTargets,
            choosingMoveTarget = choosingMove && moveTargets.isNotEmpty(),
            publicLinkUrl = details.item?.publicLinkToken?.let(publicLinks::url),
            publicLinkBusy = link.busy,
            linkToCopy = link.toCopy,
            notice = link.notice ?: restore.notice,
            restoreWarning = restore.warning,
            restoring = restore.busy,
            duplicate = duplicate,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), TodoItemViewUiState())

    /**
     * An archived Item is shown as a record and can't be changed here.
     */
    private val readOnly: Boolean get() = archived.value

    init {
        // Runs whether or not the Item is archived, using the List it was opened with.
        viewModelScope.launch { subitemRepository.refresh(listId, todoItemId) }
        if (readOnly) {
            viewModelScope.launch {
                // On failure an empty, non-loading Details ends the spinner and the error is shown
                // instead.
                fetched.value = archiveRepository.loadTodoItem(listId, todoItemId).fold(
                    onSuccess = { Details(isLoading = false, item = it.item, attachments = it.attachments) },
                    onFailure = { error ->
                        errorMessage.value = error.failureMessage("Couldn't load this Item")
                        Details(isLoading = false, item = null, attachments = emptyList())
                    },
                )
            }
        }
    }

    /**
     * Ticking a Subitem needs no confirmation; a failure is shown since the tick did not persist.
     */
    fun onToggleSubitem(subitem: Subitem) {
        if (readOnly) return
        errorMessage.value = null
        viewModelScope.launch {
            // The new state is the negation of the Subitem as it was tapped.
            subitemRepository.setSubitemDone(listId, todoItemId, subitem.id, done = !subitem.done)
                .onFailure { errorMessage.value = it.failureMessage("Couldn't update \"${subitem.title}\"") }
        }
    }

    fun onOpenAttachment(attachment: Attachment) = withAttachmentContent(attachment) {
        try {
            // Handled inside the action, so this message is not replaced by the generic attachment
            // message.
            attachmentFiles.open(attachment, it)
        } catch (e: NoAppToOpenException) {
            errorMessage.value = "No app on this device can open ${attachment.fileName}."
        }
    }

    fun onSaveAttachment(attachment: Attachment) = withAttachmentContent(attachment) {
        attachmentFiles.saveToDevice(attachment, it)
    }

    /**
     * The two actions differ only in what they do with the bytes, not in how they get them.
     */
    private fun withAttachmentContent(attachment: Attachment, action: suspend (suspend () -> ByteArray) -> Unit) {
        errorMessage.value = null
        viewModelScope.launch {
            // The action gets a fetcher rather than bytes. getOrThrow turns a failed fetch into an
            // exception for runCatching. A cancellation is not reported as an error.
            runCatching { action { attachmentRepository.fetchContent(listId, todoItemId, attachment.id).getOrThrow() } }
                .onFailure { e -> if (e !is CancellationException) errorMessage.value = e.failureMessage("Couldn't download ${attachment.fileName}") }
        }
    }

    /**
     * Attachments are only deleted here from an archived Item.
     */
    fun onDeleteAttachment(attachment: Attachment) {
        // Inverted guard: only an archived Item allows this.
        if (!readOnly) return
        errorMessage.value = null
        viewModelScope.launch {
            // The archived view reads attachments from fetched, not from the repository flow, so
            // the copy is pruned by hand. Minus removes only the first equal element.
            attachmentRepository.delete(listId, todoItemId, attachment.id)
                .onSuccess { fetched.update { d -> d?.copy(attachments = d.attachments - attachment) } }
                .onFailure { errorMessage.value = it.failureMessage("Couldn't delete ${attachment.fileName}") }
        }
    }

    fun onDeleteClick() {
        if (readOnly) return
        deletion.update { it.copy(confirming = true) }
    }

    fun onDeleteDismiss() {
        deletion.update { it.copy(confirming = false) }
    }

    /**
     * Closes the dialog immediately, before the delete completes.
     */
    fun onDeleteConfirm() {
        // isDeleted is set only after the server confirms. A failure just shows the error.
        deletion.update { it.copy(confirming = false) }
        errorMessage.value = null
        viewModelScope.launch {
            todoItemRepository.deleteTodoItem(listId, todoItemId)
                .onSuccess { deletion.update { it.copy(done = true) } }
                .onFailure { errorMessage.value = it.failureMessage("Couldn't delete") }
        }
    }

    fun onMoveClick() {
        if (!readOnly) choosingMoveTarget.value = true
    }

    fun onMoveDismiss() {
        choosingMoveTarget.value = false
    }

    /**
     * A failure leaves the move undone, so the user can see the Item is still where it was.
     */
    fun onMoveTo(target: ListId) {
        choosingMoveTarget.value = false
        // The dialog closes even when the choice is ignored. Picking the current List is a no-op.
        if (readOnly || target == listId) return
        errorMessage.value = null
        viewModelScope.launch {
            todoItemRepository.moveTodoItem(listId, todoItemId, target)
                .onFailure { errorMessage.value = it.failureMessage("Couldn't move it") }
        }
    }

    /**
     * The copy carries the Item's content and its Subitems' titles; attachments stay with the original.
     *
     * It is placed directly beneath the original, which costs one reorder on top of the create.
     */
    fun onDuplicateClick() {
        // Reads the current snapshot. Before the first emission that is the default state, whose
        // item is null, so nothing happens.
        val state = uiState.value
        val item = state.item ?: return
        if (!state.canDuplicate) return
        errorMessage.value = null
        viewModelScope.launch {
            val created = todoItemRepository.createTodoItem(
                listId,
                item.duplicateDraft(),
                state.subitems.map { it.title },
            ).getOrElse {
                errorMessage.value = it.failureMessage("Couldn't duplicate it")
                return@launch
            }
            // Recorded before the reorder, so the undo is offered even if the reorder then fails.
            duplicate.value = created

            // A one-off snapshot of the List's active Items. If the original is at index 2, the
            // neighbour is whatever is at index 3.
            val items = todoItemRepository.observeActiveTodoItems(listId).first()
            val below = items.getOrNull(items.indexOfFirst { it.id == item.id } + 1)
                // Excluding the copy: it may already sit right after the original and would
                // otherwise be read as its own neighbour.
                ?.takeIf { it.id != created }
            // With no neighbour below, after is null and the key only has to sort after the
            // original.
            val orderingKey = OrderingKeyGenerator.between(before = item.orderingKey, after = below?.orderingKey)
            // A copy that has not moved is still a copy: the duplicate happened, and its id stays
            // surfaced so the view can offer the undo.
            todoItemRepository.reorderTodoItem(listId, created, orderingKey)
                .onFailure { errorMessage.value = it.failureMessage("Couldn't put the copy below it") }
        }
    }

    /**
     * Undoing a duplicate deletes the copy.
     */
    fun onUndoDuplicate() {
        // Cleared before the delete, so a second tap finds nothing to undo. A failed delete does
        // not bring the undo back.
        val created = duplicate.value ?: return
        duplicate.value = null
        viewModelScope.launch {
            todoItemRepository.deleteTodoItem(listId, created)
                .onFailure { errorMessage.value = it.failureMessage("Couldn't undo") }
        }
    }

    fun onDuplicateShown() {
        duplicate.value = null
    }

    /**
     * The repository hands back a token; [PublicLinks.url] turns it into the address to share.
     */
    fun onCreatePublicLink() = changePublicLink(default = "Couldn't create the link") {
        // getOrThrow hands a failure to changePublicLink, which shows it with the given default.
        val token = publicLinkRepository.share(listId, todoItemId).getOrThrow()
        // Only the archived view reads fetched. In the live view it is null and this does nothing.
        fetched.update { d -> d?.copy(item = d.item?.copy(publicLinkToken = token)) }
        handOn(publicLinks.url(token))
    }

    fun onCopyPublicLink() {
        uiState.value.publicLinkUrl?.let { url ->
            linkState.update { it.copy(toCopy = url) }
        }
    }

    fun onLinkCopied() {
        linkState.update { it.copy(toCopy = null, notice = "Link copied") }
    }

    fun onNoticeShown() {
        linkState.update { it.copy(notice = null) }
        // Both notices feed one notice field, so dismissing it clears both sources.
        restoreState.update { it.copy(notice = null) }
    }

    /**
     * A warning from the preview is shown for confirmation rather than refusing the restore; with
     * none, the Item is restored straight away.
     */
    fun onRestoreClick() {
        // Refuses a second restore while a preview or restore is running.
        if (!readOnly || restoreState.value.busy) return
        errorMessage.value = null
        restoreState.update { it.copy(busy = true) }
        viewModelScope.launch {
            archiveRepository.previewRestore(listId, todoItemId).fold(
                onSuccess = { preview ->
                    val warning = preview.warning
                    if (warning == null) {
                        restore()
                    } else {
                        // busy is released so the warning can be confirmed or dismissed.
                        restoreState.update { it.copy(busy = false, warning = warning) }
                    }
                },
                onFailure = { restoreFailed(it) },
            )
        }
    }

    fun onRestoreConfirm() {
        // Skips the preview: the warning was already seen.
        restoreState.update { it.copy(busy = true, warning = null) }
        viewModelScope.launch { restore() }
    }

    fun onRestoreDismiss() {
        restoreState.update { it.copy(warning = null) }
    }

    private suspend fun restore() {
        archiveRepository.restore(listId, todoItemId).fold(
            onSuccess = {
                archived.value = false
                restoreState.value = RestoreState(notice = "Restored")
            },
            onFailure = { restoreFailed(it) },
        )
    }

    private fun restoreFailed(e: Throwable) {
        restoreState.update { it.copy(busy = false) }
        errorMessage.value = e.failureMessage("Couldn't restore it")
    }

    fun onRevokePublicLink() = changePublicLink(default = "Couldn't stop sharing") {
        publicLinkRepository.revoke(listId, todoItemId).getOrThrow()
        fetched.update { d -> d?.copy(item = d.item?.copy(publicLinkToken = null)) }
        linkState.update { it.copy(notice = "Link revoked") }
    }

    /**
     * The link is retained until the server confirms, so a failed revoke still copies. A second change
     * is refused while one runs.
     */
    private fun changePublicLink(default: String, change: suspend () -> Unit) {
        // Refuses a second create or revoke while one is in flight.
        if (linkState.value.busy) return
        errorMessage.value = null
        linkState.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { change() }
                .onFailure { e -> if (e !is CancellationException) errorMessage.value = e.failureMessage(default) }
            // Runs on every outcome, cancellation included, because runCatching catches it, so
            // busy never stays set.
            linkState.update { it.copy(busy = false) }
        }
    }

    /**
     * The share sheet where there is one; otherwise the link is offered for copying.
     */
    private fun handOn(url: String) {
        if (linkSharing.hasShareSheet) {
            // An empty title is passed if the Item has not loaded.
            linkSharing.share(url, uiState.value.item?.title.orEmpty())
        } else {
            linkState.update { it.copy(toCopy = url) }
        }
    }

    /**
     * toCopy stays set until onLinkCopied clears it.
     */
    private data class LinkState(
        val busy: Boolean = false,
        val toCopy: String? = null,
        val notice: String? = null,
    )

    private data class RestoreState(
        val busy: Boolean = false,
        val warning: String? = null,
        val notice: String? = null,
    )

    /**
     * Groups the dialog-related flows so uiState can combine them as one input.
     */
    private data class Dialogs(
        val deletion: DeletionState,
        val choosingMove: Boolean,
        val link: LinkState,
        val restore: RestoreState,
        val duplicate: TodoItemId?,
    )

    /**
     * done is set only after a confirmed delete.
     */
    private data class DeletionState(
        val confirming: Boolean = false,
        val done: Boolean = false,
    )

    private data class Details(
        val isLoading: Boolean,
        val item: TodoItem?,
        val attachments: List<Attachment>,
    )

    private companion object {
        /**
         * Upstream flows stay collected for five seconds after the last subscriber leaves, so a
         * short gap does not restart them.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}

/**
 * Copies the source item into a new [TodoItemDraft].
 */
internal fun TodoItem.duplicateDraft(): TodoItemDraft = TodoItemDraft(
    title = title,
    description = description,
    dueDate = dueDate,
    dueTime = dueTime,
    priority = priority,
    assigneeIds = assigneeIds,
    reminderOffset = reminderOffset,
)
