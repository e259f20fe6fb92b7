package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SelectListsForUser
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
 * [ListRepository] implementation: join-table-aware offline-first.
 *
 * Reads are local database queries filtered by the session user's `memberships` rows, so they
 * only ever reflect that user's own slice. A refresh pulls the lists, replaces only this user's
 * membership rows, caches each list's display columns, and prunes lists this user no longer
 * belongs to.
 */
public class OfflineFirstListRepository(
    private val network: ListNetworkDataSource,
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val ioDispatcher: CoroutineDispatcher,
) : ListRepository {

    /**
     * flatMapLatest drops the previous user's query when the session changes; any state other than
     * LoggedIn emits an empty list.
     */
    override fun observeLists(): Flow<List<TodoList>> =
        sessionManager.state.flatMapLatest { session ->
            when (session) {
                is SessionState.LoggedIn ->
                    database.membershipsQueries
                        .selectListsForUser(session.userId.value)
                        .asFlow()
                        .mapToList(ioDispatcher)
                        .map { rows -> rows.map { row -> row.toModel() } }
                else -> flowOf(emptyList())
            }
        }

    override suspend fun refresh(): Result<Unit> = dataResult {
        val userId = requireUserId()
        // The fetch happens before the transaction, so a network failure throws out of the block
        // before any local row is deleted.
        val lists = network.getLists()
        withContext(ioDispatcher) {
            database.transaction {
                // This user's membership rows are cleared before re-caching so memberships the
                // server no longer returns disappear. Because it runs in one transaction,
                // observers never see the emptied state.
                database.membershipsQueries.deleteAllForUser(userId.value)
                lists.forEach { it.cache(userId) }
                // Drop lists with no remaining membership and the orphaned cached tree that hung off them.
                database.listsQueries.deleteWithoutMembership()
                // The order is parent before child: lists, then items without a list, then their
                // subitems, attachments and series. Reversing it would leave orphans until the
                // next prune.
                database.todoItemsQueries.deleteWithoutList()
                database.subitemsQueries.deleteWithoutTodoItem()
                database.attachmentsQueries.deleteWithoutTodoItem()
                database.seriesQueries.deleteWithoutTodoItem()
            }
        }
    }

    override suspend fun createList(name: String, emojiIcon: String): Result<Unit> = dataResult {
        val userId = requireUserId()
        val created = network.createList(CreateListRequestBody(name = name, emojiIcon = emojiIcon))
        withContext(ioDispatcher) {
            database.transaction {
                created.cache(userId)
                // Pre-seed the notified key for the newly created list.
                database.notificationsQueries.insertNotifiedKey("list:${created.id}")
            }
        }
    }

    override suspend fun editList(listId: ListId, name: String, emojiIcon: String): Result<Unit> = dataResult {
        val userId = requireUserId()
        // The server's returned body is cached, not the local arguments.
        val updated = network.updateList(listId.value, UpdateListRequestBody(name = name, emojiIcon = emojiIcon))
        withContext(ioDispatcher) { updated.cache(userId) }
    }

    // Reorders this user's membership only: the request carries just the ordering key.
    override suspend fun reorderList(listId: ListId, orderingKey: String): Result<Unit> = dataResult {
        val userId = requireUserId()
        val updated = network.updateList(listId.value, UpdateListRequestBody(orderingKey = orderingKey))
        withContext(ioDispatcher) { updated.cache(userId) }
    }

    override suspend fun deleteList(listId: ListId): Result<Unit> = dataResult {
        // forgetList runs only if the network call returned without throwing.
        network.deleteList(listId.value)
        forgetList(listId) // a successful delete ends the relationship
    }

    override suspend fun leaveList(listId: ListId): Result<Unit> = dataResult {
        network.leaveList(listId.value, requireUserId().value)
        forgetList(listId) // a successful leave ends THIS membership
    }

    // Immediate mirror of delete/leave: drop the membership and the now-orphaned cached tree.
    override suspend fun forgetList(listId: ListId) {
        withContext(ioDispatcher) {
            database.transaction {
                database.membershipsQueries.deleteForList(listId.value)
                database.listsQueries.deleteWithoutMembership()
                database.todoItemsQueries.deleteWithoutList()
                database.subitemsQueries.deleteWithoutTodoItem()
                database.attachmentsQueries.deleteWithoutTodoItem()
                database.seriesQueries.deleteWithoutTodoItem()
            }
        }
    }

    /**
     * This reads the session at call time. Inside dataResult the thrown error comes back as a
     * failed Result.
     */
    private fun requireUserId(): UserId =
        (sessionManager.state.value as? SessionState.LoggedIn)?.userId
            ?: throw DataError.Rejected("NOT_LOGGED_IN", "Not logged in.")

    /** Caches one membership row: the list's display columns plus this user's membership of it. */
    private fun ListResponseBody.cache(userId: UserId) {
        // The list row is written before its membership row; insertOrReplace makes re-caching the
        // same id overwrite rather than duplicate.
        database.listsQueries.insertOrReplace(id = id, name = name, emojiIcon = emojiIcon, updatedAt = updatedAt)
        database.membershipsQueries.insertOrReplace(
            id = membershipId,
            userId = userId.value,
            listId = id,
            role = role,
            orderingKey = orderingKey,
            updatedAt = updatedAt,
        )
    }

    private fun SelectListsForUser.toModel() = TodoList(
        id = ListId(id),
        name = name,
        emojiIcon = emojiIcon,
        role = role,
        orderingKey = orderingKey,
    )

    // Wraps the block's outcome; cancellation propagates, other exceptions become data errors.
    private inline fun dataResult(block: () -> Unit): Result<Unit> =
        try {
            // On the JVM coroutine cancellation is this exception type, so it must be caught
            // before Exception and rethrown; otherwise a cancelled caller would get a failure
            // Result instead of stopping.
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

}
