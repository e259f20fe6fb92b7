package com.cynoro.client.feature.listdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureReason
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.FilterRepository
import com.cynoro.client.core.data.repository.FilterScope
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemFilter
import com.cynoro.client.core.model.TodoList
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * The list-detail screen's logic. Checking an item here means requesting its
 * archive on the server; the completion message offers an undo.
 */
class ListDetailViewModel(
    /** The list id this screen was opened for. */
    private val listId: ListId,
    private val todoItemRepository: TodoItemRepository,
    private val archiveRepository: ArchiveRepository,
    private val listRepository: ListRepository,
    private val filterRepository: FilterRepository,
    private val sessionManager: SessionManager,
) : ViewModel() {

    /**
     * Null until the refresh launched in [init] fails for a reason other than
     * the list being gone; the cached copy keeps showing either way.
     */
    private val refreshError = MutableStateFlow<String?>(null)

    /** Transient messages waiting to be shown, oldest first. */
    private val messages = MutableStateFlow<List<ListDetailMessage>>(emptyList())

    /**
     * The list's active set in its post-drop order, non-null while a reorder
     * request is in flight; null shows the repository's own order instead.
     */
    private val dragOverride = MutableStateFlow<List<TodoItem>?>(null)

    /**
     * The archive section's own state — see [ArchiveSection] for the paging
     * it backs.
     */
    private val archive = MutableStateFlow(ArchiveSection())

    /**
     * The destructive-action layer: dialog confirmations and, once a confirmed
     * delete/leave succeeds or the list turns out to be gone, the terminal
     * [ListDetailClosed] signal.
     */
    private val deletion = MutableStateFlow(ListDeletion())

    /**
     * The edit sheet's own in-flight form: null while the sheet is closed —
     * set straight to a prefilled [ListForm] on open.
     */
    private val editSheet = MutableStateFlow<ListForm?>(null)

    /** Whether the filter disclosure row is open; kept in memory only. */
    private val filtersExpanded = MutableStateFlow(false)

    /** The Lists the user belongs to, for this list and the names of drop targets. */
    private val lists = listRepository.observeLists()

    /**
     * Bumped on every archive toggle ([onShowArchivedChange]) so a load still
     * in flight can tell it was superseded and must not write into the
     * replaced archive state.
     */
    private var archiveGeneration = 0

    /** A local counter is enough to key transient messages — no backend id ever needed for display. */
    private var nextMessageId = 0L

    /**
     * The active items, queued messages, drag override, the list-level
     * [ListSection] and the filter merged into one [ListDetailUiState]
     * snapshot per emission.
     */
    val uiState: StateFlow<ListDetailUiState> =
        combine(
            todoItemRepository.observeActiveTodoItems(listId),
            combine(refreshError, messages, ::Pair),
            dragOverride,
            combine(
                archive,
                deletion,
                lists.map { all -> all.find { it.id == listId } },
                editSheet,
                ::ListSection,
            ),
            combine(filterRepository.observe(FilterScope.ListDetail(listId)), filtersExpanded, ::Pair),
        ) { items, (error, queued), override, section, (filter, expanded) ->
            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            // Today is read once per emission, so an item whose reveal date arrives shows up only
            // when one of the combined flows next emits.
            val (hidden, shown) = items.partition { it.isHiddenOn(today) }
            val me = (sessionManager.state.value as? SessionState.LoggedIn)?.userId
            val role = section.list?.role
            ListDetailUiState(
                isLoading = false,
                list = section.list,
                editSheet = section.editing,
                items = (override ?: shown).filter { item ->
                    filter.matches(item, today) { item.isMine(me, section.list) }
                },
                upcoming = hidden.sortedBy { it.revealDate },
                refreshError = error,
                messages = queued,
                archive = section.archive.without(items),
                canDeleteList = role?.hasAdminRights == true,
                canLeaveList = section.list?.isSolo != true,
                confirmingDeleteList = section.deletion.confirming,
                confirmingLeaveList = section.deletion.confirmingLeave,
                closed = section.deletion.closed,
                filter = filter,
                filtersExpanded = expanded,
                canFilterMine = section.list?.isSolo != true,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = ListDetailUiState(),
        )

    init {
        // A list the server no longer knows is forgotten locally and closes the
        // screen; any other failure keeps the cached copy and shows an error.
        viewModelScope.launch {
            val result = todoItemRepository.refresh(listId)
            val failure = result.exceptionOrNull()
            when {
                failure == null -> Unit
                (failure as? DataError.Rejected)?.code == LIST_NOT_FOUND -> {
                    // The list is dropped locally before the screen is told to close.
                    listRepository.forgetList(listId)
                    deletion.update { it.copy(closed = ListDetailClosed.GONE) }
                }
                else -> refreshError.value = "Couldn't refresh from the server \u2014 showing what's cached."
            }
        }
    }

    /** Requests the item's archive and queues an undoable completion message. */
    fun onCheck(item: TodoItem) {
        viewModelScope.launch {
            todoItemRepository.requestArchive(
                listId = listId,
                todoItemId = item.id,
            )
        }
        // Queued at once, without waiting for the archive request, so the undo offer appears
        // immediately.
        enqueue { ListDetailMessage.ItemCompleted(it, item.id, item.title) }
    }

    /**
     * Writes the dropped item's new ordering key and shows the post-drop order
     * until the request completes.
     */
    fun onReorder(item: TodoItem, before: TodoItem?, after: TodoItem?) {
        val orderingKey = OrderingKeyGenerator.between(
            before = before?.orderingKey,
            after = after?.orderingKey,
        )
        // The dragged item goes right before `after` among the remaining
        // items, or at the end when there is none or it can't be found.
        val previous = uiState.value.items
        // Example: shown items A, B, C, D with D dropped between A and B, so after is B. Removing
        // D leaves A, B, C, B sits at index 1, and inserting there gives A, D, B, C.
        val reordered = previous.filterNot { it.id == item.id }.toMutableList()
        val afterIndex = if (after != null) reordered.indexOfFirst { it.id == after.id } else reordered.size
        // An after item that is no longer among the items gives -1, and the dragged item is then
        // appended rather than lost.
        reordered.add(if (afterIndex == -1) reordered.size else afterIndex, item.copy(orderingKey = orderingKey))
        dragOverride.value = reordered

        viewModelScope.launch {
            val result = todoItemRepository.reorderTodoItem(
                listId = listId,
                todoItemId = item.id,
                orderingKey = orderingKey,
            )
            // Either way the repository's order takes over again.
            result.onFailure { err -> enqueue { ListDetailMessage.ReorderFailed(it, err.failureReason()) } }
            // Cleared on success and failure alike, so a failed reorder falls back to the
            // repository's order after the failure message is queued.
            dragOverride.value = null
        }
    }

    /** An item dropped on another List's bookmark moves there. */
    fun onMoveToList(item: TodoItem, target: ListId) {
        // A drop on this List's own bookmark is no move.
        if (target == listId) return
        viewModelScope.launch {
            // The target's name is read before the move, while the List is still known.
            val targetName = lists.first().find { it.id == target }?.name.orEmpty()
            todoItemRepository.moveTodoItem(listId, item.id, target)
                .onSuccess { enqueue { ListDetailMessage.ItemMoved(it, item, target, targetName) } }
                .onFailure { err -> enqueue { ListDetailMessage.MoveFailed(it, item.title, err.failureReason()) } }
        }
    }

    /** Opens the edit-list sheet, prefilled from the list in front of the user. */
    fun onEditListClick() {
        // Does nothing until the list has loaded or once it is gone.
        val list = uiState.value.list ?: return
        editSheet.value = ListForm(list.name, list.icon, list.colour, list.showOnHome)
    }

    fun onEditListDismiss() {
        editSheet.value = null
    }

    fun onEditNameChange(name: String) {
        // A change arriving while the sheet is closed is dropped, since the form stays null.
        editSheet.update { it?.copy(name = name) }
    }

    fun onEditIconChange(icon: ListIcon) {
        editSheet.update { it?.copy(icon = icon) }
    }

    fun onEditColourChange(colour: ListColour?) {
        editSheet.update { it?.copy(colour = colour) }
    }

    fun onEditShowOnHomeChange(showOnHome: Boolean) {
        editSheet.update { it?.copy(showOnHome = showOnHome) }
    }

    fun onEditListSubmit() {
        val form = editSheet.value ?: return
        if (!form.canSubmit) return
        // Any earlier error is cleared and the form marked submitting before the request starts.
        editSheet.value = form.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            // Only the name is trimmed; the icon is sent as picked.
            val result = listRepository.editList(
                listId = listId,
                name = form.name.trim(),
                icon = form.icon,
                colour = form.colour ?: ListColour.INDIGO,
                showOnHome = form.showOnHome,
            )
            if (result.isSuccess) {
                editSheet.value = null
            }
            if (result.isFailure) {
                // Updating through the nullable form leaves a sheet dismissed during the request
                // closed rather than reopening it with the error.
                editSheet.update { it?.copy(isSubmitting = false, errorMessage = EDIT_FAILED_MESSAGE) }
            }
        }
    }

    fun onDeleteListClick() {
        deletion.update { it.copy(confirming = true) }
    }

    fun onDeleteListDismiss() {
        deletion.update { it.copy(confirming = false) }
    }

    fun onDeleteListConfirm() {
        // The dialog closes before the request runs, so a failure is reported as a queued message,
        // not in the dialog.
        deletion.update { it.copy(confirming = false) }
        viewModelScope.launch {
            listRepository.deleteList(listId)
                .onSuccess { deletion.update { it.copy(closed = ListDetailClosed.DELETED) } }
                .onFailure { err -> enqueue { ListDetailMessage.DeleteListFailed(it, err.failureReason()) } }
        }
    }

    fun onLeaveListClick() {
        deletion.update { it.copy(confirmingLeave = true) }
    }

    fun onLeaveListDismiss() {
        deletion.update { it.copy(confirmingLeave = false) }
    }

    fun onLeaveListConfirm() {
        deletion.update { it.copy(confirmingLeave = false) }
        viewModelScope.launch {
            listRepository.leaveList(listId)
                .onSuccess { deletion.update { it.copy(closed = ListDetailClosed.LEFT) } }
                .onFailure { err ->
                    val lastAdminRequired = (err as? DataError.Rejected)?.code == LAST_ADMIN_REQUIRED
                    enqueue { ListDetailMessage.LeaveListFailed(it, lastAdminRequired, err.failureReason()) }
                }
        }
    }

    /** Toggling the archive section resets it completely and bumps the
     *  generation so any load still in flight for the old state drops its
     *  result on arrival instead of writing it into this one. */
    fun onShowArchivedChange(shown: Boolean) {
        // The generation is bumped before the state is replaced, so a load started under the old
        // state drops its result.
        archiveGeneration++
        archive.value = if (shown) ArchiveSection(shown = true) else ArchiveSection()
        if (shown) loadArchivePage(cursor = null)
    }

    fun onLoadMoreArchived() {
        val current = archive.value
        // Skips when the archive section reports no further page, which also avoids a duplicate
        // load.
        if (!current.canLoadMore) return
        loadArchivePage(cursor = current.nextCursor)
    }

    private fun loadArchivePage(cursor: String?) {
        // Captured before launching so the check after loading compares against the generation
        // this load started under.
        val generation = archiveGeneration
        archive.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            val result = archiveRepository.loadPage(listId, cursor)
            // A result for a superseded archive state is dropped.
            if (generation != archiveGeneration) return@launch
            result.fold(
                onSuccess = { page ->
                    archive.update {
                        it.copy(
                            items = it.items + page.items,
                            nextCursor = page.nextCursor,
                            isLoading = false,
                        )
                    }
                },
                onFailure = {
                    archive.update {
                        it.copy(
                            isLoading = false,
                            error = "Couldn't load the archive \u2014 check your connection and try again.",
                        )
                    }
                },
            )
        }
    }

    /**
     * Restores an archived item. A warning from the preview is shown for confirmation first;
     * with none, the item is restored straight away.
     */
    fun onRestore(item: TodoItem) {
        // A second tap while this item is being restored is ignored.
        if (item.id in archive.value.restoring) return
        archive.update { it.copy(restoring = it.restoring + item.id) }
        viewModelScope.launch {
            archiveRepository.previewRestore(listId, item.id).fold(
                onSuccess = { preview ->
                    val warning = preview.warning
                    if (warning == null) {
                        restore(item)
                    } else {
                        archive.update {
                            it.copy(
                                restoring = it.restoring - item.id,
                                confirmingRestore = RestoreConfirmation(item, warning),
                            )
                        }
                    }
                },
                onFailure = { err -> restoreFailed(item, err) },
            )
        }
    }

    fun onRestoreConfirm() {
        // Skips the preview: the warning was already seen.
        val item = archive.value.confirmingRestore?.item ?: return
        archive.update { it.copy(confirmingRestore = null, restoring = it.restoring + item.id) }
        viewModelScope.launch { restore(item) }
    }

    fun onRestoreDismiss() {
        archive.update { it.copy(confirmingRestore = null) }
    }

    private suspend fun restore(item: TodoItem) {
        archiveRepository.restore(listId, item.id).fold(
            onSuccess = {
                archive.update { section ->
                    section.copy(
                        items = section.items.filterNot { it.id == item.id },
                        restoring = section.restoring - item.id,
                    )
                }
                enqueue { ListDetailMessage.ItemRestored(it, item) }
                // The restored item comes back among the active ones with the next load.
                todoItemRepository.refresh(listId)
            },
            onFailure = { err -> restoreFailed(item, err) },
        )
    }

    private fun restoreFailed(item: TodoItem, err: Throwable) {
        archive.update { it.copy(restoring = it.restoring - item.id) }
        enqueue { ListDetailMessage.RestoreFailed(it, item.title, err.failureReason()) }
    }

    fun onResort(criterion: ResortCriterion) {
        viewModelScope.launch {
            todoItemRepository.resortTodoItems(listId, criterion)
                // The resort message is queued only on success, since it carries the undo that
                // calls undoResort.
                .onSuccess { enqueue { ListDetailMessage.ResortApplied(it, criterion) } }
                .onFailure { err -> enqueue { ListDetailMessage.ResortFailed(it, err.failureReason()) } }
        }
    }

    fun onFiltersToggle() {
        filtersExpanded.update { !it }
    }

    /** Persists a new active filter set for this List. */
    fun onFilterChange(filter: TodoItemFilter) {
        // uiState changes when the repository re-emits.
        viewModelScope.launch { filterRepository.set(FilterScope.ListDetail(listId), filter) }
    }

    fun onMessageShown(message: ListDetailMessage, undoRequested: Boolean) {
        // Only completion and resort messages carry an undo; for other messages the undo flag has
        // no effect.
        if (undoRequested && message is ListDetailMessage.ItemCompleted) {
            viewModelScope.launch { todoItemRepository.undoArchive(message.todoItemId) }
        }
        if (undoRequested && message is ListDetailMessage.ResortApplied) {
            viewModelScope.launch { todoItemRepository.undoResort(listId) }
        }
        // The message is removed by id whether or not undo was requested.
        messages.update { queue -> queue.filterNot { it.id == message.id } }
    }

    private fun enqueue(messageFor: (id: Long) -> ListDetailMessage) {
        // Post-increment, so the first message gets id 0 and every later one a new id for the life
        // of this view model.
        val id = nextMessageId++
        val message = messageFor(id)
        messages.update { it + message }
    }

    /**
     * The destructive-action layer's own state — two dialogs, one terminal
     * signal; see [onDeleteListConfirm]/[onLeaveListConfirm] for what each of
     * these means once a confirmed request has gone through.
     */
    internal data class ListDeletion(
        val confirming: Boolean = false,
        val confirmingLeave: Boolean = false,
        val closed: ListDetailClosed? = null,
    )

    /**
     * The list-level leg of [uiState]: the archive section, the
     * destructive-action layer, the list itself and the edit sheet's form.
     */
    internal data class ListSection(
        val archive: ArchiveSection,
        val deletion: ListDeletion,
        val list: TodoList?,
        val editing: ListForm?,
    )

    private companion object {
        /** How long [uiState] stays shared after its last subscriber leaves. */
        const val STOP_TIMEOUT_MILLIS = 5_000L

        /** Rejection code for a list the server no longer knows. */
        const val LIST_NOT_FOUND = "LIST_NOT_FOUND"

        /** Rejection code for leaving a list as its last admin. */
        const val LAST_ADMIN_REQUIRED = "LAST_ADMIN_REQUIRED"

        const val EDIT_FAILED_MESSAGE =
            "Couldn't save \u2014 check your connection and try again."
    }
}

/**
 * Drops section rows that a live load has since represented as active.
 */
private fun ArchiveSection.without(active: List<TodoItem>): ArchiveSection {
    val activeIds = active.mapTo(mutableSetOf()) { it.id }
    // No overlap returns the same instance rather than an equal copy.
    if (items.none { it.id in activeIds }) return this
    return copy(items = items.filterNot { it.id in activeIds })
}
