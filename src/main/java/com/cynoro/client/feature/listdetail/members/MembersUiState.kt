/*
 * Immutable snapshot of a list's members screen, holding loaded members and invites, permissions,
 * errors, invite form, pending removal and messages.
 */
package com.cynoro.client.feature.listdetail.members

import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Member

/**
 * Defaults describe the initial state: loading, empty lists, no manage rights, no error.
 */
data class MembersUiState(
    val isLoading: Boolean = true,
    val members: List<Member> = emptyList(),
    val invites: List<Invite> = emptyList(),
    val canManage: Boolean = false,
    val loadError: String? = null,
    val invite: InviteFormState = InviteFormState(),
    val removeCandidate: Member? = null,
    val message: String? = null,
    val listGone: Boolean = false,
)
