package com.cynoro.client.feature.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.error.failureReason
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.OpenListRepository
import com.cynoro.client.core.designsystem.component.ListForm
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.ListId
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
 * Drives the Lists screen: the live set of Lists, which entry is open in the bookmark bar, whether the
 * Invitations tab is showing, pending invitation responses, the create-List sheet, and reorder state.
 *
 * The View has no business logic — it maps user interactions to the intent functions below and renders
 * [uiState].
 *
 * **Reorder** is optimistic: a drag-reorder builds the new ordering immediately (through [dragOverride], so
 * the bookmark bar follows the finger) and persists through [ListRepository.reorderList] in the background.
 */
class ListsViewModel(
    private val listRepository: ListRepository,
    private val invitationRepository: InvitationRepository,
    private val openListRepository: OpenListRepository,
) : ViewModel() {
    /** User intent: whether to show the Invitations tab. Only ever becomes `true` from the + invite button. */
    private val invitationsOpen = MutableStateFlow(false)

    /** The invitations (by id) currently being responded to. */
    internal val responding = MutableStateFlow(emptySet<String>())

    /** Error from the initial refresh; null when it succeeded. */
    private val refreshError = MutableStateFlow<String?>(null)

    /** The create-List bottom sheet as the user edits it; null while it's closed. */
    private val createSheet = MutableStateFlow<ListForm?>(null)

    /** User-facing messages waiting to be shown (see [onListClosed] and [onReorder]). */
    internal val messages = MutableStateFlow<List<ListsMessage>>(emptyList())

    /**
     * The order the bookmark bar should show while a drop is being persisted, so a release doesn't snap back
     * to the old arrangement and then jump again when the flow re-emits. Null whenever no reorder is pending.
     */
    private val dragOverride = MutableStateFlow<List<TodoList>?>(null)

    /** Id source for [messages]. */
    internal var nextMessageId = 0L

    /**
     * The four sources are grouped into pairs and a triple so the outer combine takes only four
     * flows. The Invitations tab is shown only while there are invitations, so an empty list falls
     * back to a List even if invitationsOpen stays true. Upstream collection stops
     * STOP_TIMEOUT_MILLIS after the last subscriber leaves.
     */
    val uiState: StateFlow<ListsUiState> =
        combine(
            combine(listRepository.observeLists(), dragOverride) { lists, override -> override ?: lists },
            combine(
                openListRepository.observeOpenList(),
                invitationsOpen
                ){ a,b -> a to b},
            combine(
                refreshError,
                createSheet,
                messages
            ) { a,b,c -> Triple(a,b,c)},
            combine(
                invitationRepository.observeInvitations(),
                responding
            ){a,b -> a to b},
        ) { lists, open, otherState, (invitations, responding) ->
            ListsUiState(
                false,
                // Tentative state is only for UI consumption
                lists = lists,
                open = openTab(
                    lists = lists,
                    rememberedId = open.first,
                    showInvitations = open.second && invitations.isNotEmpty(),
                ),
                refreshError = otherState.first,
                createSheet = otherState.second,
                messages = otherState.third,
                invitations = invitations,
                responding = responding,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = ListsUiState(),
        )

    init {
        // Refresh in the background: show cached data instantly (stale-while-revalidate)
        viewModelScope.launch {
            // On failure the cached lists still flow; only the message is set.
            listRepository.refresh().onFailure { err ->
                refreshError.value = "Couldn't refresh from the server — showing what's cached."
            }
        }

        viewModelScope.launch {
            // The result is not checked; invitations keep whatever the repository already holds.
            invitationRepository.refresh()
        }
    }

    /** User clicked a List in the bookmark bar: show that List. */
    fun onBookmarkClick(list: TodoList) {
        // Set synchronously, so the tab switches before the repository write finishes.
        invitationsOpen.value = false
        viewModelScope.launch { openListRepository.setOpenList(list.id) }
    }

    /** User clicked the + invite button: open the Invitations tab. */
    fun onInvitationsClick() {
        invitationsOpen.value = true
    }

    /**
     * Open a List by id. Same contract as [onBookmarkClick]: select the List, leave the Invitations tab.
     */
    fun openList(listId: ListId) {
        invitationsOpen.value = false
        viewModelScope.launch { openListRepository.setOpenList(listId) }
    }

    /** Accept an invitation. */
    fun onAcceptInvite(invite: Invite) = respond(invite) {
        invitationRepository.accept(invite)
    }

    /** Decline an invitation. */
    fun onDeclineInvite(invite: Invite) = respond(invite) {
        invitationRepository.decline(invite)
    }

    private fun respond(
        invite: Invite,
        answer: suspend () -> Result<Unit>,
    ) {
        // Marked before the launch so the UI reflects it before the call starts.
        responding.update { it + invite.id }
        viewModelScope.launch {
            // Only a DataError.Rejected whose code is INVITE_NOT_FOUND counts as gone; every other
            // failure shows its reason.
            answer().onFailure { err ->
                val gone = (err as? DataError.Rejected)?.code == INVITE_NOT_FOUND
                // Each message gets its own id so onMessageShown removes only that one.
                val id = nextMessageId++
                messages.update {
                    it + if (gone) ListsMessage.InvitationGone(id) else ListsMessage.InvitationFailed(id, err.failureReason())
                }
            }
            // Runs after either outcome, so the invite stops showing as pending even when the
            // answer failed.
            responding.update { it - invite.id }
        }
    }

    /**
     * Show an empty form. No-op while one is open, so what the user already entered is kept.
     */
    fun onCreateListClick() {
        createSheet.update { it ?: ListForm() }
    }

    /**
     * Open a List by where it sits in the bookmark bar: a number past the end of the bookmark bar does nothing.
     */
    fun openBookmark(number: Int) {
        // number is 1-based: 1 opens the first List. Zero, negative or past-the-end numbers give
        // null and do nothing.
        uiState.value.lists.getOrNull(number - 1)?.let(::onBookmarkClick)
    }

    fun onCreateSheetDismiss() {
        createSheet.value = null
    }

    fun onNameChange(name: String) {
        // No-op while the sheet is closed, so a late edit can't reopen it.
        createSheet.update { it?.copy(name = name) }
    }

    fun onIconChange(icon: ListIcon) {
        createSheet.update { it?.copy(icon = icon) }
    }

    fun onColourChange(colour: ListColour?) {
        createSheet.update { it?.copy(colour = colour) }
    }

    fun onShowOnHomeChange(showOnHome: Boolean) {
        createSheet.update { it?.copy(showOnHome = showOnHome) }
    }

    /**
     * Create the List from the sheet; on success the sheet closes and the new List is opened. The sheet
     * stays on [ListForm.isSubmitting] until the call returns, so the same name can't be submitted twice.
     */
    fun onCreateSubmit() {
        val form = createSheet.value ?: return
        if (!form.canSubmit) return
        // Clears any earlier error while the request is in flight.
        createSheet.value = form.copy(isSubmitting = true, errorMessage = null)
        viewModelScope.launch {
            listRepository.createList(
                name = form.name.trim(),
                icon = form.icon,
                colour = form.colour,
                showOnHome = form.showOnHome,
            ).onSuccess { id ->
                createSheet.value = null
                // Goes through openList so the Invitations tab is also left.
                openList(id)
            }.onFailure { err ->
                createSheet.update { it?.copy(isSubmitting = false, errorMessage = err.failureMessage("Couldn't create the List")) }
            }
        }
    }

    /**
     * Persist a reorder: the dragged [list] now sits between the [before] and [after] squares in the bar.
     * Only the one key is sent — every other List keeps its position.
     */
    fun onReorder(
        list: TodoList,
        before: TodoList?,
        after: TodoList?,
    ) {
        // A null neighbour means the dragged List is dropped at that end of the bar; the key is
        // meant to sort between the two neighbours' keys.
        val key = OrderingKeyGenerator.between(before?.orderingKey, after?.orderingKey)

        // Show the new order now: build it here so the bar moves under the finger, and hold it until the
        // write returns so the release doesn't flash the old order.
        val rest = uiState.value.lists.filterNot { it.id == list.id }
        // The List is inserted just before after. When after is null, or not found in rest, it is
        // appended at the end.
        val at = if (after != null) rest.indexOfFirst { it.id == after.id } else -1
        dragOverride.value = rest.toMutableList()
            .apply { add(if (at == -1) size else at, list.copy(orderingKey = key)) }

        viewModelScope.launch {
            listRepository.reorderList(list.id, key).onFailure { err ->
                messages.update { it + ListsMessage.ReorderFailed(nextMessageId++, err.failureReason()) }
            }
            // Cleared on success and on failure alike. After a failed write the bar falls back to
            // whatever observeLists last emitted.
            dragOverride.value = null
        }
    }

    /** The open List was closed; if it is gone, queue a [ListsMessage.ListGone]. */
    fun onListClosed(gone: Boolean) {
        // Nothing is queued when the List was closed without being gone.
        if (gone) messages.update { it + ListsMessage.ListGone(nextMessageId++) }
    }

    /** Forget a message once shown. */
    fun onMessageShown(message: ListsMessage) {
        messages.update { it.filterNot { msg -> msg.id == message.id } }
    }

    /**
     * Which tab to open: the Invitations tab when asked for, otherwise the remembered List, falling back to
     * the first List if it's gone, or the empty state when there are no Lists.
     */
    private fun openTab(
        lists: List<TodoList>,
        rememberedId: ListId?,
        showInvitations: Boolean,
    ): OpenTab =
        when {
            // Checked first, so the Invitations tab wins even when there are no Lists.
            showInvitations -> OpenTab.InvitationsTab
            lists.isEmpty() -> OpenTab.Empty
            else -> {
                val rememberedList = lists.find { it.id == rememberedId }
                // Falls back to the first List when nothing is remembered or the remembered List
                // is no longer present.
                val openId = rememberedList?.id ?: lists.first().id
                OpenTab.ListTab(openId)
            }
        }

    private companion object {
        // How long the flow stays subscribed after the screen stops observing.
        const val STOP_TIMEOUT_MILLIS = 5_000L
        /**
         * Compared with DataError.Rejected.code to tell a vanished invitation from other
         * rejections.
         */
        const val INVITE_NOT_FOUND = "INVITE_NOT_FOUND"
    }
}
