package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.notification.assignmentKey
import com.cynoro.client.core.data.repository.cacheAttachment
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The writer of the local cache.
 *
 * It owns two write paths:
 *
 * - **Reconcile** — a response lands and the server's data replaces the cached
 *   row. Every upsert is a keyed `insertOrReplace`, so re-applying the same id
 *   is idempotent.
 * - **Apply locally** — a queued [Change] is written into the cache directly, so
 *   queries that read the cache show it right away.
 */
class CacheWriter(
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val ioDispatcher: CoroutineDispatcher,
) {
    // ---- Reconcile: the server answered, its data replaces ours --------------

    suspend fun storeTodoItem(item: TodoItemResponseBody, ownWrite: Boolean = false) =
        withContext(ioDispatcher) {
            // Everything below runs in one transaction, so readers never see the item removed
            // without its series cleanup, or upserted without its notified key.
            database.transaction {
                // An archived item is dropped from the cache rather than stored.
                if (item.archivedAt != null) {
                    deleteTodoItemRow(item.id)
                } else {
                    cacheTodoItem(item)
                    // Runs after the upsert, so a series the item no longer references is removed.
                    // This covers an item that dropped its repeat rule or moved to another series.
                    database.seriesQueries.deleteWithoutTodoItem()
                    // Null when logged out; the assigneeId null check keeps null from matching
                    // null.
                    val me = (sessionManager.state.value as? SessionState.LoggedIn)?.userId
                    // Records the key only for this client's own write that assigns the item to
                    // the current user.
                    if (ownWrite && item.assigneeId != null && item.assigneeId == me) {
                        database.notificationsQueries.insertNotifiedKey(
                            assignmentKey(item.id, item.repeat?.seriesId),
                        )
                    }
                }
            }
        }

    suspend fun replaceList(listId: String, items: List<TodoItemResponseBody>) =
        withContext(ioDispatcher) {
            database.transaction {
                // Items absent from the response disappear. The whole swap is one transaction, so
                // queries never see the list half-empty.
                database.todoItemsQueries.deleteAllForList(listId)
                items.forEach { cacheTodoItem(it) }
                // deleteAllForList removes only item rows; these three passes remove the subitems,
                // series and attachments they left behind.
                database.subitemsQueries.deleteWithoutTodoItem()
                database.seriesQueries.deleteWithoutTodoItem()
                database.attachmentsQueries.deleteWithoutTodoItem()
            }
        }

    suspend fun replaceSubitems(todoItemId: String, subitems: List<SubitemResponseBody>) =
        withContext(ioDispatcher) {
            database.transaction {
                // Subitems absent from the response disappear with the wipe.
                database.subitemsQueries.deleteAllForTodoItem(todoItemId)
                subitems.forEach { cacheSubitem(it) }
            }
        }

    /**
     * A single upsert, so no transaction is opened.
     */
    suspend fun storeSubitem(subitem: SubitemResponseBody) =
        withContext(ioDispatcher) { cacheSubitem(subitem) }

    suspend fun removeTodoItem(todoItemId: String) =
        withContext(ioDispatcher) {
            database.transaction { deleteTodoItemRow(todoItemId) }
        }

    suspend fun removeSubitem(subitemId: String) =
        withContext(ioDispatcher) { database.subitemsQueries.deleteById(subitemId) }

    /**
     * Upserts an item plus its embedded repeat rule and attachments.
     */
    fun cacheTodoItem(item: TodoItemResponseBody) {
        // The series row is written before the item row that references it. A previous series
        // stays until a caller's deleteWithoutTodoItem pass.
        item.repeat?.let { repeat ->
            database.seriesQueries.insertOrReplace(
                id = repeat.seriesId,
                listId = item.listId,
                intervalCount = repeat.intervalCount,
                intervalUnit = repeat.intervalUnit,
                schedule = repeat.schedule,
                revealLeadDays = repeat.revealLeadDays,
            )
        }
        database.todoItemsQueries.insertOrReplace(
            id = item.id,
            listId = item.listId,
            title = item.title,
            description = item.description,
            dueDate = item.dueDate,
            dueTime = item.dueTime,
            priority = item.priority,
            orderingKey = item.orderingKey,
            assigneeId = item.assigneeId,
            assigneeDisplayName = item.assigneeDisplayName,
            assigneeAvatarVersion = item.assigneeAvatarVersion,
            seriesId = item.repeat?.seriesId,
            revealDate = item.revealDate,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
        )
        // The item's attachments are replaced as a whole.
        database.attachmentsQueries.deleteAllForTodoItem(item.id)
        item.attachments.forEach { cacheAttachment(database, it) }
    }

    fun cacheSubitem(subitem: SubitemResponseBody) {
        database.subitemsQueries.insertOrReplace(
            id = subitem.id,
            todoItemId = subitem.todoItemId,
            title = subitem.title,
            done = subitem.done,
            orderingKey = subitem.orderingKey,
            createdAt = subitem.createdAt,
            updatedAt = subitem.updatedAt,
        )
    }

    // ---- Apply locally: the cache shows the change right away ----------------

    /** Applies [change] to the cache. */
    suspend fun applyLocally(change: Change, changedAt: Instant) =
        withContext(ioDispatcher) { database.transaction { apply(change, changedAt) } }

    /**
     * Re-applies the queued changes over the cache, in list order, in one transaction.
     */
    suspend fun reapply(queued: List<QueuedChange>) =
        withContext(ioDispatcher) {
            database.transaction {
                // Order matters: a create must run before later sets on the same id.
                queued.forEach { apply(it.change, it.changedAt) }
            }
        }

    private fun apply(change: Change, changedAt: Instant) {
        // Runs inside the caller's transaction.
        when (change) {
            is Change.CreateTodoItem -> insertTodoItem(change, changedAt)
            is Change.SetTodoItem -> setTodoItemField(change.listId, change.todoItemId, change.field)
            // Archiving leaves the cache untouched here.
            is Change.ArchiveTodoItem -> Unit
            is Change.DeleteTodoItem -> deleteTodoItemRow(change.todoItemId)
            is Change.CreateSubitem -> insertSubitem(change, changedAt)
            is Change.SetSubitem -> setSubitemField(change.subitemId, change.field)
            is Change.DeleteSubitem -> database.subitemsQueries.deleteById(change.subitemId)
        }
    }

    /**
     * Returning early keeps a reapply from overwriting a row the server already reconciled, and
     * from giving it a fresh ordering key.
     */
    private fun insertTodoItem(change: Change.CreateTodoItem, changedAt: Instant) {
        // Skip when an item with this id is already cached.
        if (database.todoItemsQueries.selectById(change.todoItemId).executeAsOneOrNull() != null) {
            return
        }
        // Null when the list has no cached items.
        val lastKey = database.todoItemsQueries
            .maxOrderingKeyForList(change.listId)
            .executeAsOneOrNull()
            ?.maxKey
        database.todoItemsQueries.insertOrReplace(
            id = change.todoItemId,
            listId = change.listId,
            title = change.title,
            description = change.description,
            dueDate = change.dueDate,
            dueTime = change.dueTime,
            priority = change.priority,
            // A local key placed after the list's last one.
            orderingKey = OrderingKeyGenerator.next(lastKey),
            assigneeId = change.assigneeId,
            // Only the name is known locally; the avatar version stays empty.
            assigneeDisplayName = change.assigneeName,
            assigneeAvatarVersion = null,
            seriesId = null,
            revealDate = null,
            createdAt = changedAt,
            updatedAt = changedAt,
        )
        // A create may carry a repeat rule; write its series as well.
        change.repeat?.let { setRepeat(change.listId, change.todoItemId, it) }
    }

    private fun setTodoItemField(listId: String, todoItemId: String, field: TodoItemField) {
        val items = database.todoItemsQueries
        when (field) {
            is TodoItemField.Title -> items.updateTitle(field.value, todoItemId)
            is TodoItemField.Description -> items.updateDescription(field.value, todoItemId)
            is TodoItemField.Due -> items.updateDue(field.date, field.time, todoItemId)
            is TodoItemField.PriorityField -> items.updatePriority(field.value, todoItemId)
            // The avatar version is not known locally, so it is cleared.
            is TodoItemField.Assignee ->
                items.updateAssignee(field.userId, field.displayName, null, todoItemId)
            is TodoItemField.Position -> items.updateOrderingKey(field.orderingKey, todoItemId)
            is TodoItemField.Repeat -> setRepeat(listId, todoItemId, field.settings)
        }
    }

    /**
     * Writes — or clears — the repeat rule locally.
     */
    private fun setRepeat(listId: String, todoItemId: String, settings: RepeatSettings?) {
        // Only the item's link is cleared; the series row stays until a deleteWithoutTodoItem
        // pass.
        if (settings == null) {
            database.todoItemsQueries.updateSeries(seriesId = null, revealDate = null, todoItemId)
            return
        }
        // An existing series id is reused, so a server series is updated in place. Without one,
        // item "abc" gets "local-series-abc".
        val seriesId = database.todoItemsQueries.selectById(todoItemId)
            .executeAsOneOrNull()?.seriesId
            // A placeholder id for an item that has no series id yet.
            ?: "$LOCAL_SERIES_PREFIX$todoItemId"
        // Upserted before the item points at it.
        database.seriesQueries.insertOrReplace(
            id = seriesId,
            listId = listId,
            intervalCount = settings.intervalCount,
            intervalUnit = settings.intervalUnit,
            schedule = settings.schedule,
            revealLeadDays = settings.revealLeadDays,
        )
        // Reads the row again so updateSeries leaves revealDate as it was.
        database.todoItemsQueries.updateSeries(
            seriesId = seriesId,
            // Keeps the item's current reveal date.
            revealDate = database.todoItemsQueries.selectById(todoItemId)
                .executeAsOneOrNull()?.revealDate,
            id = todoItemId,
        )
    }

    private fun insertSubitem(change: Change.CreateSubitem, changedAt: Instant) {
        val lastKey = database.subitemsQueries
            .maxOrderingKeyForTodoItem(change.todoItemId)
            .executeAsOneOrNull()
            ?.maxKey
        // Only this item's subitems are checked; a match returns without writing, so a reapply
        // never re-keys a subitem.
        val existing = database.subitemsQueries.selectForTodoItem(change.todoItemId)
            .executeAsList()
        if (existing.any { it.id == change.subitemId }) return
        database.subitemsQueries.insertOrReplace(
            id = change.subitemId,
            todoItemId = change.todoItemId,
            title = change.title,
            done = false,
            orderingKey = OrderingKeyGenerator.next(lastKey),
            createdAt = changedAt,
            updatedAt = changedAt,
        )
    }

    private fun setSubitemField(subitemId: String, field: SubitemField) {
        val subitems = database.subitemsQueries
        when (field) {
            is SubitemField.Title -> subitems.updateTitle(field.value, subitemId)
            is SubitemField.Done -> subitems.updateDone(field.value, subitemId)
            is SubitemField.Position -> subitems.updateOrderingKey(field.orderingKey, subitemId)
        }
    }

    /**
     * Subitems and attachments are deleted by item id, since nothing else here removes them.
     */
    private fun deleteTodoItemRow(todoItemId: String) {
        database.todoItemsQueries.deleteById(todoItemId)
        database.subitemsQueries.deleteAllForTodoItem(todoItemId)
        database.attachmentsQueries.deleteAllForTodoItem(todoItemId)
        // Runs last, because a series counts as orphaned only once the item row is gone.
        database.seriesQueries.deleteWithoutTodoItem()
    }

    private companion object {
        /**
         * Prefix of the local placeholder series id, followed by the item's id, so
         * each item gets its own series row.
         */
        const val LOCAL_SERIES_PREFIX = "local-series-"
    }
}
