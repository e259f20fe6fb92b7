package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.LocalWrites
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SelectListsForUser
import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Offline-first [ListRepository]: the local database is the source of truth and the UI reads
 * from [observeLists]. Network writes are cached locally before the call returns.
 */
class OfflineFirstListRepository(
    private val network: ListNetworkDataSource,
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val ioDispatcher: CoroutineDispatcher,
    private val writes: LocalWrites,
) : ListRepository {

    /** The current user's lists from the local cache. */
    override fun observeLists(): Flow<List<TodoList>> {
        // flatMapLatest drops the previous user's query whenever the session changes, so one
        // user's rows are never emitted after another user signs in. Logged-out sessions emit an
        // empty list.
        return sessionManager.state.flatMapLatest { session ->
            val userId = (session as? SessionState.LoggedIn)?.userId
            if (userId == null) {
                flowOf(emptyList())
            } else {
                database.membershipsQueries.selectListsForUser(userId.value).asFlow()
                    .mapToList(ioDispatcher)
                    .map { rows -> rows.map(::toModel) }
            }
        }
    }

    /**
     * Fetches the user's lists and stores them via [store], unless a local write touched the
     * lists since the fetch began; in that case the fetch is retried, up to three attempts.
     */
    override suspend fun refresh(): Result<Unit> {
        return try {
            // Each attempt takes a fresh mark before fetching. A result stored against an old mark
            // could overwrite a local write made while the request was in flight.
            repeat(LocalWrites.ATTEMPTS) {
                val mark = writes.mark()
                val lists = network.getLists()
                // A non-null result means the store ran; the return exits refresh itself, not just
                // this repeat iteration.
                if (writes.unlessTouchedSince(mark, "lists") { store(lists) } != null) {
                    return Result.success(Unit)
                }
            }
            // Reached only when all three fetches were pre-empted by local writes. It still
            // reports success and leaves the cache as those writes made it.
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of becoming a
            // Result.failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
    }

    /**
     * Replaces the signed-in user's list membership cache with [lists] and sweeps the
     * now-orphaned rows (lists, item hashes, items, subitems, assignees, attachments, series),
     * all in one transaction.
     */
    internal suspend fun store(lists: List<ListResponseBody>) {
        // Resolved before switching dispatchers, so a logged-out caller fails before any row is
        // touched.
        val userId = requireUserId()
        withContext(ioDispatcher) {
            // One transaction, so observers never see the moment after memberships are cleared and
            // before they are re-cached.
            database.transaction {
                // Clearing first drops every membership absent from the response; the upserts
                // below only restore the ones still present.
                database.membershipsQueries.deleteAllForUser(userId.value)
                lists.forEach { cache(it, userId) }
                // Lists the user no longer holds are no longer visible; drop unreferenced ones.
                database.listsQueries.deleteWithoutMembership()
                // Drop dependent rows left with no parent list.
                database.listItemsHashesQueries.deleteWithoutList()
                // Todos whose list is gone.
                database.todoItemsQueries.deleteWithoutList()
                // Dependents whose todo item is gone.
                database.subitemsQueries.deleteWithoutTodoItem()
                database.todoItemAssigneesQueries.deleteWithoutTodoItem()
                database.attachmentsQueries.deleteWithoutTodoItem()
                database.seriesQueries.deleteWithoutTodoItem()
            }
        }
    }

    /** Creates a list and writes it into the cache before returning the assigned id. */
    override suspend fun createList(
        name: String,
        icon: ListIcon,
        colour: ListColour?,
        showOnHome: Boolean,
    ): Result<ListId> = try {
        // Checked before the network call, so a logged-out caller never creates a list on the
        // server.
        val userId = requireUserId()
        val created = network.createList(
            CreateListRequestBody(
                name = name,
                emojiIcon = icon.emoji,
                colour = colour?.key,
                showOnHome = showOnHome,
                pictogram = icon.pictogram,
            ),
        )
        // The notification key is written in the same transaction as the list, so one is never
        // stored without the other.
        write {
            cache(created, userId)
            // Mark the new list's notification key as already notified.
            database.notificationsQueries.insertNotifiedKey("list:${created.id}")
        }
        Result.success(ListId(created.id))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    /**
     * Edits a list's name, icon, colour and home visibility in one update. Only fields that
     * differ from the cached current values are sent.
     * - Name:   sent only if [name] != current.name.
     * - Icon:   sent only if [icon] differs from the current (emoji, pictogram) pair.
     * - Colour: sent only if [colour].key != current.colour.
     * If the cached row is missing, every field the caller passed is sent.
     */
    override suspend fun editList(
        listId: ListId,
        name: String,
        icon: ListIcon,
        colour: ListColour,
        showOnHome: Boolean,
    ): Result<Unit> = try {
        val userId = requireUserId()
        // Snapshot current values from cache so we can diff; null when the row isn't cached.
        val current = withContext(ioDispatcher) {
            // Reads all of the user's lists and filters in memory; a list the user has no
            // membership for counts as uncached.
            database.membershipsQueries.selectListsForUser(userId.value).executeAsList()
                .firstOrNull { it.id == listId.value }
        }
        // Emoji and pictogram are compared as one pair, so a change to either one resends both.
        val iconChanged = current == null ||
            icon != ListIcon(current.emojiIcon, current.pictogram)
        val updated = network.updateList(
            listId = listId.value,
            body = UpdateListRequestBody(
                name = if (current == null || name != current.name) name else null,
                // Icon: the emoji and pictogram are sent only when the icon changed.
                emojiIcon = if (iconChanged) icon.emoji else null,
                colour = if (colour.key != current?.colour) colour.key else null,
                showOnHome = if (current == null || showOnHome != current.showOnHome) showOnHome else null,
                pictogram = if (iconChanged) icon.pictogram else null,
            ),
        )
        // The server's response is cached, not the request, so fields the server normalises are
        // stored as it returned them.
        write { cache(updated, userId) }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    /**
     * Reorders one list: patches only its [orderingKey] and re-caches the returned row.
     */
    override suspend fun reorderList(listId: ListId, orderingKey: String): Result<Unit> =
        try {
            val userId = requireUserId()
            val updated = network.updateList(
                listId = listId.value,
                body = UpdateListRequestBody(orderingKey = orderingKey),
            )
            write { cache(updated, userId) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    /** Deletes a list server-side, then forgets it locally. */
    override suspend fun deleteList(listId: ListId): Result<Unit> = try {
        // Local rows are forgotten only after the server call succeeds; on failure the cache keeps
        // the list.
        network.deleteList(listId.value)
        forgetList(listId)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    /**
     * Leaves a list, using the user ID from the active session. On success, the list is
     * dropped locally via [forgetList].
     */
    override suspend fun leaveList(listId: ListId): Result<Unit> = try {
        network.leaveList(listId.value, requireUserId().value)
        forgetList(listId)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    /**
     * Drops everything local about [listId]: its memberships, the list row, and its
     * now-orphaned items, subitems, assignees, attachments and series, all in one transaction.
     */
    override suspend fun forgetList(listId: ListId) {
        // write also touches the whole lists domain, so any refresh in flight discards its result
        // rather than restoring this list.
        write {
            // Stale-response guard: any refresh that snapshotted earlier must not
            // resurrect what we just forgot.
            touch(LocalWrites.list(listId.value))
            database.membershipsQueries.deleteForList(listId.value)
            // Drop lists no longer referenced by any membership.
            database.listsQueries.deleteWithoutMembership()
            // Drop dependent rows left with no parent list.
            database.listItemsHashesQueries.deleteWithoutList()
            // Todos whose list is gone.
            database.todoItemsQueries.deleteWithoutList()
            // Dependents whose todo item is gone.
            database.subitemsQueries.deleteWithoutTodoItem()
            database.todoItemAssigneesQueries.deleteWithoutTodoItem()
            database.attachmentsQueries.deleteWithoutTodoItem()
            database.seriesQueries.deleteWithoutTodoItem()
        }
    }

    /**
     * Runs [block] inside a database transaction on the IO dispatcher, within
     * [LocalWrites.write], touching the lists domain first.
     */
    private suspend fun <T> write(block: LocalWrites.Writing.() -> T): T {
        return writes.write {
            // The touch happens before the transaction runs, so a refresh marked earlier sees it
            // even if it checks mid-write.
            touch("lists")
            withContext(ioDispatcher) {
                database.transactionWithResult { block() }
            }
        }
    }

    /** The signed-in user's id; throws a Rejected data error when logged out. */
    private fun requireUserId() =
        (sessionManager.state.value as? SessionState.LoggedIn)?.userId
            ?: throw DataError.Rejected(
                code = "NOT_LOGGED_IN",
                message = "Not logged in.",
            )

    /** Upserts one server list row plus its membership, scoped to [userId]. */
    private fun cache(list: ListResponseBody, userId: UserId) {
        // Both rows are upserts, so re-caching the same list from refresh or an edit replaces them
        // rather than duplicating.
        database.listsQueries.insertOrReplace(
            id = list.id,
            name = list.name,
            emojiIcon = list.emojiIcon,
            updatedAt = list.updatedAt,
            colour = list.colour,
            memberCount = list.memberCount?.toLong(),
            frozen = list.frozen,
            ownerName = list.ownerName,
            pictogram = list.pictogram,
        )
        database.membershipsQueries.insertOrReplace(
            id = list.membershipId,
            userId = userId.value,
            listId = list.id,
            role = list.role,
            orderingKey = list.orderingKey,
            updatedAt = list.updatedAt,
            showOnHome = list.showOnHome,
        )
    }

    /**
     * memberCount is narrowed from the database Long back to Int; null stays null.
     */
    private fun toModel(row: SelectListsForUser) = TodoList(
        id = ListId(row.id),
        name = row.name,
        emojiIcon = row.emojiIcon,
        role = row.role,
        orderingKey = row.orderingKey,
        colour = ListColour.fromKey(row.colour),
        memberCount = row.memberCount?.toInt(),
        showOnHome = row.showOnHome,
        frozen = row.frozen,
        ownerName = row.ownerName,
        pictogram = row.pictogram,
    )
}
