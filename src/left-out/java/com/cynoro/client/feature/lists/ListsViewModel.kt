package com.cynoro.client.feature.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.TodoList

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the Lists screen: the Lists the user belongs to, with a screen-local drag override
 * shown in their place while a reorder is in flight; the create-a-List sheet; Invitation
 * accept/decline, surfacing a failure as a snackbar; reorder drops; the removal snackbar.
 */
class ListsViewModel(
    private val listRepository: ListRepository,
    private val invitationRepository: InvitationRepository,
) : ViewModel() {

    /**
     * Ids of Invitations whose accept or decline is still in flight.
     */
    private val responding = MutableStateFlow(emptySet<String>())
    private val refreshError = MutableStateFlow<String?>(null)
    private val createSheet = MutableStateFlow<ListForm?>(null)
    private val messages = MutableStateFlow<List<ListsMessage>>(emptyList())

    /** Screen-local post-drag order (last drop wins; cleared when the reorder settles). */
    private val dragOverride = MutableStateFlow<List<TodoList>?>(null)
    private var nextMessageId = 0L

    /** Upstream collection stops five seconds after the last subscriber leaves. */
    val uiState: StateFlow<ListsUiState> =
        combine(
            combine(listRepository.observeLists(), dragOverride) { lists, override ->
                override ?: lists
            },
            refreshError,
            createSheet,
            messages,
            combine(invitationRepository.observeInvitations(), responding) { invitations, response ->
                invitations to response
            },
        ) { lists, error, sheet, queued, (invitations, response) ->
            ListsUiState(
                false,
                lists = lists,
                refreshError = error,
                createSheet = sheet,
                messages = queued,
                invitations = invitations,
                responding = response,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), ListsUiState())

    init {
        // Failure keeps the cached Lists on screen with the offline note alongside.
        viewModelScope.launch {
            listRepository.refresh().onFailure {
                refreshError.value = "Couldn't refresh from the server — showing what's cached."
            }
        }
        // The Invitation fetch: a failure leaves the cached set as it is.
        viewModelScope.launch { invitationRepository.refresh() }
    }

    fun onAcceptInvite(invite: Invite) = respond(invite) { invitationRepository.accept(invite) }

    fun onDeclineInvite(invite: Invite) = respond(invite) { invitationRepository.decline(invite) }

    private fun respond(invite: Invite, answer: suspend () -> Result<Unit>) {
        // Marked before the launch so the Invitation shows as busy at once. A set, so repeated
        // taps on the same id add it once.
        responding.update { it + invite.id }
        viewModelScope.launch {
            answer().onFailure { cause ->
                // A rejection with INVITE_NOT_FOUND means the Invitation is gone; anything else
                // says plainly that nothing changed.
                val gone = (cause as? DataError.Rejected)?.code == INVITE_NOT_FOUND
                // Each message gets its own id, so dismissing one leaves other queued messages of
                // the same kind in place.
                val id = nextMessageId++
                messages.update {
                    it + if (gone) ListsMessage.InvitationGone(id) else ListsMessage.InvitationFailed(id)
                }
            }
            // Cleared on success and failure alike, so a failed answer can be retried.
            responding.update { it - invite.id }
        }
    }

    fun onCreateListClick() {
        createSheet.value = ListForm()
    }

    fun onCreateSheetDismiss() {
        createSheet.value = null
    }

    fun onNameChange(name: String) {
        // Ignored while no sheet is open.
        createSheet.update { it?.copy(name = name) }
    }

    fun onEmojiIconChange(emojiIcon: String) {
        createSheet.update { it?.copy(emojiIcon = emojiIcon) }
    }

    fun onCreateSubmit() {
        // Nothing happens when no sheet is open or the form cannot be submitted.
        val form = createSheet.value ?: return
        if (!form.canSubmit) return
        // The submitted name and icon come from this snapshot, so edits made while submitting are
        // not sent.
        createSheet.value = form.copy(isSubmitting = true, error = null)
        viewModelScope.launch {
            listRepository.createList(form.name.trim(), form.emojiIcon)
                // Dismiss on success only — on failure the form stays open with the error.
                .onSuccess { createSheet.value = null }
                .onFailure {
                    // Updates only an open sheet; a sheet dismissed during the request stays
                    // closed.
                    createSheet.update { sheet ->
                        sheet?.copy(isSubmitting = false, error = CREATE_FAILED_MESSAGE)
                    }
                }
        }
    }

    /**
     * Commits a drop optimistically: the new order shows at once while the List's new ordering
     * key, minted between its neighbours' keys, is written. A failure queues a snackbar; the
     * override clears either way.
     */
    fun onReorder(list: TodoList, before: TodoList?, after: TodoList?) {
        val orderingKey = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)
        // The base is the order currently shown, so a second drop builds on the first drop's
        // preview.
        val rest = uiState.value.lists.filterNot { it.id == list.id }
        val insertIndex = if (after == null) {
            -1
        } else {
            rest.indexOfFirst { it.id == after.id }
        }
        val previewed = rest.toMutableList().apply {
            // An index of -1 (no List below the drop, or that List not in the current order)
            // appends at the end. With rest [A, B, C] and after = B, the List lands at index 1,
            // giving [A, list, B, C].
            add(if (insertIndex == -1) size else insertIndex, list.copy(orderingKey = orderingKey))
        }
        dragOverride.value = previewed
        viewModelScope.launch {
            listRepository.reorderList(list.id, orderingKey).onFailure {
                messages.update { it + ListsMessage.ReorderFailed(nextMessageId++) }
            }
            // Runs after success and failure alike, so the repository's order takes over once the
            // write settles.
            dragOverride.value = null
        }
    }

    /** The opened List is gone: queue a removal snackbar. */
    fun onListGone() {
        messages.update { it + ListsMessage.ListGone(nextMessageId++) }
    }

    fun onMessageShown(message: ListsMessage) {
        // Removes by id only, so a message shown twice still clears just once.
        messages.update { queued -> queued.filterNot { it.id == message.id } }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
        const val CREATE_FAILED_MESSAGE =
            "Couldn't create the List — check your connection and try again."

        /** The Rejected code for an Invitation that no longer exists. */
        const val INVITE_NOT_FOUND = "INVITE_NOT_FOUND"
    }
}
