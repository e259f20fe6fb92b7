package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role

/** Per-list members, invites and roles. */
interface MembershipRepository {
    suspend fun getMembers(listId: String): Result<List<Member>>

    /** Invite by [email] with [role]. */
    suspend fun invite(listId: String, email: String, role: Role): Result<Unit>

    suspend fun getInvites(listId: String): Result<List<Invite>>

    /**
     * Invites are addressed by their own id, not by the email passed to invite.
     */
    suspend fun revokeInvite(listId: String, inviteId: String): Result<Unit>

    /**
     * Targets an existing member by user id. Pending invites are handled through revokeInvite
     * instead.
     */
    suspend fun changeRole(listId: String, userId: String, role: Role): Result<Unit>

    suspend fun remove(listId: String, userId: String): Result<Unit>
}
