/*
 * Drives a storage screen: it loads a storage overview, lets the user pick a large attachment,
 * confirm its deletion and delete it, then reloads the overview. Every action writes to one
 * private state flow, and uiState combines that flow with the observed lists. Deleting takes two
 * calls in order: onDeleteClick records the attachment, and onDeleteConfirm takes it and deletes
 * it. Both loading and deleting end in refresh, which clears isLoading and isDeleting whether the
 * load succeeds or fails.
 */
package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.StorageRepository
import com.cynoro.client.core.model.LargeAttachment
import com.cynoro.client.core.model.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StorageViewModel(
    private val storage: StorageRepository,
    private val attachments: AttachmentRepository,
    lists: ListRepository,
) : ViewModel() {

    /**
     * Only this class writes this flow; the screen reads the combined uiState instead.
     */
    private val state = MutableStateFlow(StorageUiState())

    /**
     * UI state, combined with the observed lists: the flag is set when none of the lists
     * is owned by this device.
     */
    val uiState: StateFlow<StorageUiState> =
        combine(state, lists.observeLists()) { current, allLists ->
            current.copy(ownsNoLists = allLists.none { it.role == Role.OWNER })
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = StorageUiState(),
        )

    init {
        // Starts loading at construction, so the first state collected already has isLoading set.
        load()
    }

    fun onRetry() = load()

    fun onDeleteClick(attachment: LargeAttachment) = state.update { it.copy(confirmingDelete = attachment) }

    fun onDeleteDismiss() = state.update { it.copy(confirmingDelete = null) }

    fun onDeleteConfirm() {
        // Does nothing unless onDeleteClick stored an attachment first; clearing it on the next
        // line makes a second confirm a no-op.
        val attachment = state.value.confirmingDelete ?: return
        state.update { it.copy(errorMessage = null, confirmingDelete = null, isDeleting = true) }
        viewModelScope.launch {
            // On success, isDeleting stays true until refresh finishes.
            attachments.delete(attachment.listId, attachment.todoItemId, attachment.attachmentId)
                .onSuccess {
                    // Re-read the overview so the totals reflect the deletion.
                    refresh()
                }
                .onFailure { error ->
                    state.update { it.copy(isDeleting = false, errorMessage = error.failureMessage("Couldn't delete it")) }
                }
        }
    }

    private fun load() {
        // Resets offline and errorMessage so that a retry starts from a plain loading state.
        state.update { it.copy(isLoading = true, offline = false, errorMessage = null) }
        viewModelScope.launch { refresh() }
    }

    private suspend fun refresh() {
        storage.load()
            .onSuccess { overview -> state.update { it.copy(isLoading = false, overview = overview, offline = false, isDeleting = false) } }
            .onFailure { error ->
                state.update {
                    // An offline error only sets offline and leaves errorMessage null; any other
                    // error sets a message, using "Couldn't load it" as its fallback.
                    it.copy(
                        isLoading = false,
                        isDeleting = false,
                        offline = error is DataError.Offline,
                        errorMessage = if (error is DataError.Offline) null else error.failureMessage("Couldn't load it"),
                    )
                }
            }
    }

    private companion object {
        /**
         * The combined flow stays active for 5 seconds after the last collector stops.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
