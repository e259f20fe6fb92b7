/*
 * Merges three private MutableStateFlows and the repository's observed Lists into one uiState for
 * the Members screen. LocalState holds the UI-only parts: the invite draft, the Member awaiting
 * removal confirmation, a load error and a one-shot message. Each action launches a repository
 * call in viewModelScope. On success it calls loadMembers, which refetches both roster and
 * invites, so nothing changes on screen until that reload lands. On failure it writes a message
 * into LocalState, which the screen clears through onMessageShown.
 */
package com.cynoro.client.feature.listdetail.members

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the List's Members screen.
 *
 * It loads the Member roster and pending invites through
 * [MembershipRepository], drives the invite form, and sends role changes,
 * invite revocations and Member removals to the repository, reloading the
 * roster after each success.
 */
class MembersViewModel(
    private val listId: ListId,
    private val membershipRepository: MembershipRepository,
    listRepository: ListRepository,
) : ViewModel() {

    /**
     * Null means the roster has not loaded yet; uiState shows loading only while this is null and
     * no loadError is set.
     */
    private val members = MutableStateFlow<List<Member>?>(null)
    private val invites = MutableStateFlow<List<Invite>>(emptyList())
    private val local = MutableStateFlow(LocalState())

    /**
     * Recomputed whenever any of the four sources emits. Editing a form field therefore also
     * rebuilds the whole state, and a role change seen through observeLists updates canManage at
     * once.
     */
    val uiState: StateFlow<MembersUiState> = combine(
        members,
        invites,
        local,
        listRepository.observeLists(),
    ) { loaded, pending, state, allLists ->
        val myRole = allLists.firstOrNull { it.id == listId }?.role
        // When the List is missing from observeLists(), myRole is null, so listGone is true
        // and canManage is false.
        MembersUiState(
            isLoading = loaded == null && state.loadError == null,
            members = loaded ?: emptyList(),
            invites = pending,
            canManage = myRole?.hasAdminRights == true,
            loadError = state.loadError,
            invite = state.invite,
            removeCandidate = state.removeCandidate,
            message = state.message,
            listGone = myRole == null,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = MembersUiState(),
    )

    init {
        loadMembers()
    }

    // --- The invite form --------------------------------------------------

    fun onInviteEmailChange(email: String) {
        // Any edit drops the previous server error so it does not linger beside new input.
        updateInvite { it.copy(email = email, errorMessage = null) }
    }

    fun onInviteRoleChange(role: Role) =
        updateInvite { it.copy(role = role) }

    fun onInviteSubmit() {
        // Captured before launching, so the request and the success text both use the submitted
        // draft even if the user keeps typing.
        val draft = local.value.invite
        if (!draft.canSubmit) return
        // Set before the coroutine starts.
        updateInvite { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            membershipRepository.invite(listId, draft.email.trim(), draft.role)
                .onSuccess {
                    // Restores the form to its default email and role on success.
                    updateInvite { InviteFormState() }
                    local.update { it.copy(message = "Invited ${draft.email.trim()} — they'll join once they accept.") }
                    loadMembers()
                }
                .onFailure { failure ->
                    updateInvite {
                        it.copy(isSubmitting = false, errorMessage = failure.toInviteMessage())
                    }
                }
        }
    }

    // --- Managing the Member list ------------------------------------------

    fun onChangeRole(member: Member, role: Role) {
        // No optimistic update: the new role appears only after loadMembers refetches the roster.
        viewModelScope.launch {
            membershipRepository.changeRole(listId, member.userId, role)
                .onSuccess { loadMembers() }
                .onFailure { failure -> local.update { it.copy(message = failure.toActionMessage()) } }
        }
    }

    fun onRevokeInvite(invite: Invite) {
        viewModelScope.launch {
            membershipRepository.revokeInvite(listId, invite.id)
                .onSuccess { loadMembers() }
                .onFailure { failure -> local.update { it.copy(message = failure.toActionMessage()) } }
        }
    }

    fun onRemoveRequest(member: Member) {
        local.update { it.copy(removeCandidate = member) }
    }

    fun onRemoveDismiss() {
        local.update { it.copy(removeCandidate = null) }
    }

    fun onRemoveConfirm() {
        // Does nothing when no removal is pending. The candidate is kept locally and cleared first
        // so the dialog closes before the request finishes.
        val candidate = local.value.removeCandidate ?: return
        local.update { it.copy(removeCandidate = null) }
        viewModelScope.launch {
            membershipRepository.remove(listId, candidate.userId)
                .onSuccess { loadMembers() }
                .onFailure { failure -> local.update { it.copy(message = failure.toActionMessage()) } }
        }
    }

    /**
     * The screen calls this after showing a message so the same text is not shown again.
     */
    fun onMessageShown() {
        local.update { it.copy(message = null) }
    }

    // --- Loading -----------------------------------------------------------

    private fun loadMembers() {
        viewModelScope.launch {
            // Members and invites load one after the other in a single coroutine. Invites are
            // fetched even when the Members call fails. On a Members failure the previous roster
            // stays in place and only loadError is set.
            membershipRepository.getMembers(listId)
                .onSuccess { members.value = it; local.update { s -> s.copy(loadError = null) } }
                .onFailure { failure ->
                    local.update { it.copy(loadError = failure.failureMessage("Couldn't load the Members")) }
                }
            // A failure to load pending invites is ignored.
            membershipRepository.getInvites(listId)
                .onSuccess { invites.value = it }
        }
    }

    /**
     * Applies the transform to the current draft inside an atomic update of LocalState.
     */
    private fun updateInvite(transform: (InviteFormState) -> InviteFormState) {
        local.update { state -> state.copy(invite = transform(state.invite)) }
    }

    /**
     * A throwable that is not DataError.Rejected casts to null and falls to the generic text. For
     * RATE_LIMIT_EXCEEDED the throwable's own message is preferred.
     */
    private fun Throwable.toInviteMessage(): String = when ((this as? DataError.Rejected)?.code) {
        "ALREADY_A_MEMBER" -> "That person is already on this List."
        "ALREADY_INVITED" -> "That address has already been invited."
        "RATE_LIMIT_EXCEEDED" -> message ?: failureMessage("Couldn't invite them")
        else -> failureMessage("Couldn't invite them")
    }

    /**
     * Role changes, invite revocations and removals share this mapping. Only the last-Admin
     * rejection gets its own wording.
     */
    private fun Throwable.toActionMessage(): String =
        if ((this as? DataError.Rejected)?.code == "LAST_ADMIN_REQUIRED") {
            "A List needs at least one Admin — promote someone else first."
        } else {
            failureMessage("Couldn't do that")
        }

    private companion object {
        /**
         * Keeps the upstream flows collected for 5,000 ms after the last subscriber leaves.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }

    /**
     * Immutable, so every change goes through copy inside local.update.
     */
    private data class LocalState(
        val loadError: String? = null,
        val invite: InviteFormState = InviteFormState(),
        val removeCandidate: Member? = null,
        val message: String? = null,
    )
}
