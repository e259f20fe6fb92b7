package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.QueryResult
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.dataResult
import com.cynoro.client.core.data.sync.LocalWrites
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.InvitationEntity
import com.cynoro.client.core.model.Invite
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.dto.InviteResponseBody
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [InvitationRepository] backed by the on-device cache.
 *
 * Reads come from the cache ([observeInvitations]); [refresh] writes the
 * network's authoritative pending set into it. A resolution removes the
 * cached invitation once the server has taken the answer (or reports the
 * invitation as already gone).
 *
 * [accept] does not write into the list cache directly: the newly joined
 * list is created server-side, so [accept] refreshes the list membership
 * cache so it appears in the collection without a manual action.
 */
class CachedInvitationRepository(
    private val network: InviteNetworkDataSource,
    private val database: CynoroDatabase,
    private val listRepository: ListRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val writes: LocalWrites,
    private val clock: Clock = Clock.System,
) : InvitationRepository {

    override fun observeInvitations(): Flow<List<Invite>> =
        database.invitationsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toModel() } }

    /// Refresh the cache with the network's authoritative pending set.
    /// Written with wholesale replacement and only while nothing local has
    /// touched `invites` in the meantime; a snapshot that lost that race is
    /// fetched again, up to three attempts.
    override suspend fun refresh(): Result<Unit> =
        dataResult {
            repeat(LocalWrites.ATTEMPTS) {
                // The mark is taken before the fetch, so a write that lands while the request is
                // in flight counts against this snapshot.
                val mark = writes.mark()
                val invites = network.getMyInvites()
                // A non-null result ends the loop. Otherwise `invites` was touched after `mark`
                // and the snapshot is discarded. If all three attempts end that way, the refresh
                // still succeeds and the cache keeps what the local writes left.
                if (writes.unlessTouchedSince(mark, "invites") { store(invites) } != null) {
                    return@dataResult
                }
            }
        }

    /// Replace the cached invitations with [invites] in one transaction.
    internal suspend fun store(invites: List<InviteResponseBody>) {
        withContext(ioDispatcher) {
            database.transaction {
                // Delete and insert share one transaction, so observers never see a half-replaced
                // or briefly empty list. An empty server set clears the cache.
                database.invitationsQueries.deleteAll()
                invites.forEach { it.cache() }
            }
        }
    }

    override suspend fun accept(invite: Invite): Result<Unit> =
        settle(invite) {
            // The list refresh runs only after the accept call returned without throwing.
            network.acceptInvite(invite.id)
            // The server made the membership; pull it into the cache so the
            // joined list shows up in the collection.
            listRepository.refresh()
        }

    override suspend fun decline(invite: Invite): Result<Unit> =
        settle(invite) { network.declineInvite(invite.id) }

    /// Run [call] and drop the cached invitation once it succeeded.
    /// One exception among failures: a `INVITE_NOT_FOUND` rejection means
    /// the invitation is already settled server-side, so the row is dropped
    /// locally as well while the failure is still returned. Every other
    /// failure propagates unchanged and leaves the row in place, so the UI
    /// can offer a retry.
    private suspend fun settle(invite: Invite, call: suspend () -> Unit): Result<Unit> {
        val result = dataResult { call() }
        if (result.isFailure) {
            // Any failure other than a rejection with code `INVITE_NOT_FOUND` returns here and
            // keeps the row. `INVITE_NOT_FOUND` falls through: the row is deleted but the failure
            // is still returned.
            val rejected = result.exceptionOrNull() as? DataError.Rejected
            if (rejected?.code != INVITE_NOT_FOUND) return result
        }
        // A user action just landed: record it so a refresh snapshot
        // already in flight can't resurrect the answered invitation.
        writes.write {
            // The touch happens inside the same write as the delete, so a concurrent refresh sees
            // it and refetches.
            touch("invites")
            withContext(ioDispatcher) {
                database.invitationsQueries.deleteById(invite.id)
            }
        }
        return result
    }

    /// Write one server-authoritative invitation into the cache.
    private fun InviteResponseBody.cache(): QueryResult<Long> =
        database.invitationsQueries.insert(
            id = id,
            listId = listId,
            listName = listName,
            listEmojiIcon = listEmojiIcon,
            email = email,
            role = role,
            inviterName = inviterName,
            expiresAt = expiresAt,
        )

    private fun InvitationEntity.toModel(): Invite =
        Invite(
            id = id,
            listId = ListId(listId),
            listName = listName,
            listEmojiIcon = listEmojiIcon,
            email = email,
            role = role,
            inviterName = inviterName,
            expiresAt = expiresAt,
        )

    private companion object {
        /// The error's `code` for an invitation the server no longer knows.
        const val INVITE_NOT_FOUND = "INVITE_NOT_FOUND"
    }
}
