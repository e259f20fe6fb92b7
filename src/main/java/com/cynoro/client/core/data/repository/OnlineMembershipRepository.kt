/*
 * Wraps the list membership and invite network calls in Result values, so callers get failures as
 * data instead of exceptions. Each public method passes list and user ids as raw values, maps
 * response bodies into model types, and turns any exception except cancellation into a failure
 * through toDataError. Role changes and member removals refresh the list repository after the
 * network call succeeds, so its data follows membership edits.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Member
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.MemberResponseBody
import java.util.concurrent.CancellationException

class OnlineMembershipRepository(
    private val network: MemberNetworkDataSource,
    private val invites: InviteNetworkDataSource,
    private val listRepository: ListRepository,
) : MembershipRepository {

    override suspend fun getMembers(listId: ListId): Result<List<Member>> = try {
        Result.success(network.getMembers(listId.value).map { it.toModel() })
    } catch (e: CancellationException) {
        // Cancellation must propagate to the caller.
        throw e
    } catch (e: Exception) {
        // Any other exception, including one thrown while mapping responses with toModel, becomes
        // a failure Result after conversion by toDataError.
        Result.failure(e.toDataError())
    }

    override suspend fun invite(listId: ListId, email: String, role: Role): Result<Unit> = try {
        invites.createInvite(listId.value, InviteRequestBody(email = email, role = role))
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun getInvites(listId: ListId): Result<List<Invite>> = try {
        // Each invite response is copied field by field into an Invite; only the list id is
        // wrapped, in ListId.
        Result.success(
            invites.getListInvites(listId.value).map { dto ->
                Invite(
                    id = dto.id,
                    listId = ListId(dto.listId),
                    listName = dto.listName,
                    listEmojiIcon = dto.listEmojiIcon,
                    email = dto.email,
                    role = dto.role,
                    inviterName = dto.inviterName,
                    expiresAt = dto.expiresAt,
                )
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun revokeInvite(listId: ListId, inviteId: String): Result<Unit> = try {
        invites.revokeInvite(listId.value, inviteId)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun changeRole(listId: ListId, userId: UserId, role: Role): Result<Unit> = try {
        network.changeMemberRole(listId.value, userId.value, ChangeMemberRoleRequestBody(role))
        // The refresh runs only after the server accepts the change. If the refresh throws, the
        // method returns a failure even though the role was already changed.
        syncOwnLists()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun remove(listId: ListId, userId: UserId): Result<Unit> = try {
        network.removeMember(listId.value, userId.value)
        // Same order as in changeRole: a failed refresh after a successful removal still returns a
        // failure.
        syncOwnLists()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    private suspend fun syncOwnLists() {
        listRepository.refresh()
    }

    /**
     * Wraps the raw user id in UserId; the other fields pass through unchanged.
     */
    private fun MemberResponseBody.toModel() = Member(
        userId = UserId(userId),
        displayName = displayName,
        email = email,
        role = role,
        avatarVersion = avatarVersion,
    )
}
