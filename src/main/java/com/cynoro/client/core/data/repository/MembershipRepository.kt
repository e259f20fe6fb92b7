/*
 * Declares suspending membership operations scoped to one list, each keyed by ListId and returning
 * a Result so callers handle failure as a value.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId

/** Per-list members, invites and roles. */
interface MembershipRepository {
    suspend fun getMembers(listId: ListId): Result<List<Member>>

    /** Invite by [email] with [role]. */
    suspend fun invite(listId: ListId, email: String, role: Role): Result<Unit>

    suspend fun getInvites(listId: ListId): Result<List<Invite>>

    suspend fun revokeInvite(listId: ListId, inviteId: String): Result<Unit>

    /**
     * Existing members are addressed by UserId, while invites are addressed by email when created
     * and by a string id afterwards.
     */
    suspend fun changeRole(listId: ListId, userId: UserId, role: Role): Result<Unit>

    suspend fun remove(listId: ListId, userId: UserId): Result<Unit>
}
