package com.cynoro.client.core.data.sync

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.db.QueryResult
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.PendingChangeEntity
import com.cynoro.client.core.database.PendingChangesQueries
import com.cynoro.client.core.network.ServerClock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The local, ordered buffer of pending changes waiting to be sent.
 */
class ChangeQueue(
    private val database: CynoroDatabase,
    private val clock: ServerClock,
    private val ioDispatcher: CoroutineDispatcher,
) {

    private val queries: PendingChangesQueries
        get() = database.pendingChangesQueries

    suspend fun enqueue(change: Change, changedAt: Instant, notBefore: Instant? = null): Boolean =
        withContext(ioDispatcher) {
            // Deleting a todo item or subitem whose create is still queued drops everything
            // queued for that target and enqueues nothing. Otherwise a delete supersedes the
            // target's queued changes, and any other change replaces one with the same fieldKey.
            database.transactionWithResult {
                // The check and the deletes run in the same transaction as the insert, so no
                // change for the target can be queued in between. Returning false tells the caller
                // nothing was enqueued.
                if (change is Change.DeleteTodoItem && hasQueuedCreate(change.todoItemId)) {
                    queries.deleteForTodoItem(change.todoItemId)
                    false
                } else if (change is Change.DeleteSubitem && hasQueuedSubitemCreate(change.subitemId)) {
                    queries.deleteForSubitem(change.subitemId)
                    false
                } else {
                    when (change) {
                        is Change.DeleteTodoItem -> queries.deleteForTodoItem(change.todoItemId)
                        is Change.DeleteSubitem -> queries.deleteForSubitem(change.subitemId)
                        else -> change.fieldKey?.let { queries.deleteByFieldKey(it) }
                    }
                    queries.insert(
                        todoItemId = change.todoItemId,
                        subitemId = change.subitemId,
                        kind = change.kind,
                        fieldKey = change.fieldKey,
                        payload = json.encodeToString(Change.serializer(), change),
                        changedAt = changedAt,
                        notBefore = notBefore,
                    )
                    true
                }
            }
        }

    /** Every queued change. */
    suspend fun all(): List<QueuedChange> =
        withContext(ioDispatcher) {
            queries.selectAll().executeAsList().map { it.toQueued() }
        }

    /** Queued changes that are due now. */
    suspend fun ready(): List<QueuedChange> {
        val now = clock.now()
        // A change whose not-before time equals now counts as due.
        return all().filter { it.notBefore == null || it.notBefore <= now }
    }

    suspend fun untilNextRelease(): Duration? {
        val now = clock.now()
        // For example, if now is 10:00 and the not-before times are 10:05, 10:02 and 9:58, this
        // returns 2 minutes. It returns null when nothing is still in the future.
        val next = all().mapNotNull { it.notBefore }.filter { it > now }.minOrNull() ?: return null
        return next - now
    }

    suspend fun hasPendingFor(todoItemId: String): Boolean =
        withContext(ioDispatcher) { queries.countForTodoItem(todoItemId).executeAsOne() > 0 }

    suspend fun remove(seq: Long): QueryResult<Long> =
        withContext(ioDispatcher) { queries.deleteBySeq(seq) }

    /**
     * Removes the queued archive of [todoItemId] from the outbox.
     * Returns whether there was a queued archive to cancel.
     */
    suspend fun cancelArchive(todoItemId: String): Boolean =
        withContext(ioDispatcher) {
            database.transactionWithResult {
                // Checking and deleting in one transaction means the returned flag matches what
                // was actually removed.
                val queued = queries.selectArchives().executeAsList().any { it.todoItemId == todoItemId }
                if (queued) queries.deleteArchiveFor(todoItemId)
                queued
            }
        }

    fun observeCount(): Flow<Int> =
        queries.countAll().asFlow()
            .mapToOne(ioDispatcher)
            .map { it.toInt() }

    /**
     * Ids whose archive is queued with a fire time still in the future.
     *
     * Emits again when the earliest open window closes, so an archive that fires drops out
     * of the set on its own.
     */
    fun observeUndoable(): Flow<Set<String>> =
        observeArchives().transformLatest { archives ->
            while (true) {
                val now = clock.now()
                // An archive with a null not-before time is never counted as undoable.
                val open = archives.filterValues { it != null && it > now }
                emit(open.keys)
                // With no future close time left, the loop ends and the set stays as emitted until
                // the archive rows change. transformLatest cancels a pending delay whenever new
                // rows arrive.
                val nextClose = open.values.filterNotNull().minOrNull() ?: return@transformLatest
                // Always positive, because every value in open is later than now.
                delay(nextClose - now)
            }
        }

    /**
     * Ids whose archive is queued, inside its window or not.
     */
    fun observeArchived(): Flow<Set<String>> = observeArchives().map { it.keys }

    /** Every queued archive, mapped to its not-before time, or `null` if it has none. */
    private fun observeArchives(): Flow<Map<String, Instant?>> =
        queries.selectArchives().asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { it.todoItemId to it.notBefore } }

    /**
     * This must run inside the enqueue transaction so the answer still holds when the deletes run.
     */
    private fun hasQueuedCreate(todoItemId: String): Boolean =
        queries.selectForTodoItem(todoItemId).executeAsList().any { it.kind == KIND_CREATE_TODO_ITEM }

    /**
     * This scans the whole queue because it matches on subitemId in memory. It must run inside the
     * enqueue transaction.
     */
    private fun hasQueuedSubitemCreate(subitemId: String): Boolean =
        queries.selectAll().executeAsList().any { it.subitemId == subitemId && it.kind == KIND_CREATE_SUBITEM }

    private fun PendingChangeEntity.toQueued() =
        QueuedChange(
            seq = seq,
            change = json.decodeFromString(Change.serializer(), payload),
            changedAt = changedAt,
            notBefore = notBefore,
        )

    companion object {
        // Unknown fields in a stored payload are ignored rather than making decoding fail.
        private val json = Json { ignoreUnknownKeys = true }

        private const val KIND_CREATE_TODO_ITEM = "CREATE_TODO_ITEM"
        private const val KIND_CREATE_SUBITEM = "CREATE_SUBITEM"

        // Kind tag stored with each queued change.
        val Change.kind: String
            get() = when (this) {
                is Change.CreateTodoItem -> KIND_CREATE_TODO_ITEM
                is Change.SetTodoItem -> "UPDATE_TODO_ITEM"
                is Change.ArchiveTodoItem -> "ARCHIVE_TODO_ITEM"
                is Change.DeleteTodoItem -> "DELETE_TODO_ITEM"
                is Change.MoveTodoItem -> "MOVE_TODO_ITEM"
                is Change.CreateSubitem -> KIND_CREATE_SUBITEM
                is Change.SetSubitem -> "UPDATE_SUBITEM"
                is Change.DeleteSubitem -> "DELETE_SUBITEM"
            }
    }
}
