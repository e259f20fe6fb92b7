package com.cynoro.client.core.data.sync

import app.cash.sqldelight.db.QueryResult
import com.cynoro.client.core.data.notification.assignmentKey
import com.cynoro.client.core.data.repository.cacheAttachment
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.TextLimits
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** A cached assignee row. */
private data class Assignee(val userId: String, val displayName: String?, val avatarVersion: Long?)

/**
 * A reference carries no avatar version, so rows cached from it have none.
 */
private fun AssigneeRef.toCached(): Assignee =
    Assignee(userId, displayName, avatarVersion = null)

/**
 * Replace a to-do item's cached assignees with [assignees].
 */
private fun CynoroDatabase.replaceAssignees(todoItemId: String, assignees: List<Assignee>) {
    /**
     * Deleting first makes this a full replacement; an empty list clears the item's assignees.
     */
    todoItemAssigneesQueries.deleteForTodoItem(todoItemId)
    assignees.forEach { a ->
        todoItemAssigneesQueries.insert(
            todoItemId = todoItemId,
            userId = a.userId,
            displayName = a.displayName,
            avatarVersion = a.avatarVersion,
        )
    }
}

/**
 * Writes server state and local changes into the [CynoroDatabase] cache. Writes go through
 * [LocalWrites] so each one is counted, and snapshot replacements are skipped when a local
 * write landed on the same list or subitem set since the snapshot's mark.
 *
 * Each write runs in its own transaction so a partial cache is never visible.
 */
class CacheWriter(
    private val database: CynoroDatabase,
    private val sessionManager: SessionManager,
    private val ioDispatcher: CoroutineDispatcher,
    private val writes: LocalWrites,
) {

    /** Updates the cache from the server-confirmed [item]: one upserted row, never a list wipe. */
    suspend fun storeTodoItem(item: TodoItemResponseBody, ownWrite: Boolean = false) =
        write { writing ->
            // A moved item's old list changed too: touch both.
            cachedListIdOf(item.id)?.let { touchList(writing, it) }
            // The old list id above must be read before cacheTodoItem overwrites the row, because
            // afterwards the row carries the new list id. If the item did not move, both touches
            // name the same list.
            touchList(writing, item.listId)
            if (item.archivedAt != null) {
                // An archived item is removed from the cache, not stored.
                deleteTodoItemRow(item.id)
            } else {
                cacheTodoItem(item)
                // A repeat the server removed leaves series rows nothing references.
                database.seriesQueries.deleteWithoutTodoItem()
                // An own write that assigns us is marked as already notified, so no
                // assignment notification is posted for it.
                val me = (sessionManager.state.value as? SessionState.LoggedIn)?.userId
                // me is null when no one is logged in.
                if (ownWrite && item.assignees.any { it.userId == me?.value }) {
                    database.notificationsQueries.insertNotifiedKey(
                        assignmentKey(item.id, item.repeat?.seriesId),
                    )
                }
            }
        }

    /**
     * Replaces [listId]'s cached items with [items] — unless a local write landed on that
     * list since [mark] was captured.
     *
     * The pending changes are read only after the check ([queued]) and re-applied over the
     * replaced rows in the same transaction. Returns `false` when the refresh was skipped.
     */
    suspend fun replaceListUnlessTouched(
        listId: String,
        items: List<TodoItemResponseBody>,
        mark: LocalWrites.Mark,
        queued: suspend () -> List<QueuedChange>,
    ): Boolean = writes.unlessTouchedSince(mark, LocalWrites.list(listId)) {
        // This is read inside the block, after the touch check has passed, so the pending changes
        // are no older than the check they are re-applied under.
        val pendingChanges = queued()
        transaction {
            // Wiping the list takes its recorded hash with it, and every pending change goes
            // back over the new rows so optimistic work is not lost.
            forgetHash(listId)
            replaceListRows(listId, items)
            pendingChanges.forEach { applyChange(it.change, it.changedAt) }
        }
        // unlessTouchedSince yields null when it skips the block, and that becomes false.
        true
    } ?: false

    /**
     * Stores a list-items snapshot together with its [hash] as the list's reconciliation
     * baseline, and re-applies [queued] — read only after the check, as in
     * [replaceListUnlessTouched]. Unlike [storeTodoItem] this replaces the list wholesale,
     * deleted items included.
     *
     * Returns `false` when a local write since [mark] makes the snapshot stale.
     */
    suspend fun replaceListFromSnapshotUnlessTouched(
        listId: String,
        items: List<TodoItemResponseBody>,
        hash: String,
        mark: LocalWrites.Mark,
        queued: suspend () -> List<QueuedChange>,
    ): Boolean = writes.unlessTouchedSince(mark, LocalWrites.list(listId)) {
        val pendingChanges = queued()
        transaction {
            replaceListRows(listId, items)
            database.listItemsHashesQueries.upsert(listId, hash)
            // applyChange forgets the hash of every list a pending change names, so the baseline
            // stored just above survives only when no pending change targets this list, either
            // directly or as a move target.
            pendingChanges.forEach { applyChange(it.change, it.changedAt) }
        }
        true
    } ?: false

    /** The hash of every list the reconciliation has a baseline for. */
    suspend fun listItemsHashes(): Map<String, String> = withContext(ioDispatcher) {
        // Each list id maps to its stored hash. Lists without a baseline are absent.
        database.listItemsHashesQueries.selectAll().executeAsList().associate { it.listId to it.hash }
    }

    /** Wipes [listId] and caches [items]; callers own the transaction. */
    private fun replaceListRows(listId: String, items: List<TodoItemResponseBody>) {
        database.todoItemsQueries.deleteAllForList(listId)
        items.forEach { cacheTodoItem(it) }
        // Drop child rows and series that no cached item references any more.
        database.todoItemAssigneesQueries.deleteWithoutTodoItem()
        database.subitemsQueries.deleteWithoutTodoItem()
        database.seriesQueries.deleteWithoutTodoItem()
        database.attachmentsQueries.deleteWithoutTodoItem()
    }

    /**
     * Replaces [todoItemId]'s cached subitems with [subitems] — unless a subitem write
     * landed there since [mark] was captured, as [replaceListUnlessTouched] does for lists.
     * The pending changes ([queued]) are read after the check and re-applied over the new
     * rows in the same transaction. Returns `false` when the stale snapshot was skipped.
     */
    suspend fun replaceSubitemsUnlessTouched(
        todoItemId: String,
        subitems: List<SubitemResponseBody>,
        mark: LocalWrites.Mark,
        queued: suspend () -> List<QueuedChange>,
    ): Boolean = writes.unlessTouchedSince(mark, LocalWrites.subitemsOf(todoItemId)) {
        val pendingChanges = queued()
        transaction {
            // Only this item's subitems are wiped. Other items' subitems stay.
            database.subitemsQueries.deleteAllForTodoItem(todoItemId)
            subitems.forEach { cacheSubitem(it) }
            pendingChanges.forEach { applyChange(it.change, it.changedAt) }
        }
        true
    } ?: false

    /** Upserts one server-confirmed subitem into the cache, never a parent-scoped wipe. */
    suspend fun storeSubitem(subitem: SubitemResponseBody) = write { writing ->
        // Only this item's subitem set changed.
        writing.touch(LocalWrites.subitemsOf(subitem.todoItemId))
        cacheSubitem(subitem)
    }

    /** The cached list id of [todoItemId], or `null` when the item is not cached. */
    suspend fun listIdOf(todoItemId: String): String? =
        withContext(ioDispatcher) { database.todoItemsQueries.selectById(todoItemId).executeAsOneOrNull()?.listId }

    /**
     * The item's list is read before the row is deleted. An uncached item touches no list, but the
     * delete still runs.
     */
    suspend fun removeTodoItem(todoItemId: String) = write { writing ->
        cachedListIdOf(todoItemId)?.let { touchList(writing, it) }
        deleteTodoItemRow(todoItemId)
    }

    /**
     * The parent is looked up before the delete. An uncached subitem touches no subitem set.
     */
    suspend fun removeSubitem(subitemId: String) = write { writing ->
        database.subitemsQueries.selectById(subitemId).executeAsOneOrNull()
            ?.let { writing.touch(LocalWrites.subitemsOf(it.todoItemId)) }
        database.subitemsQueries.deleteById(subitemId)
    }

    /** Upserts one item and mirrors its assignees, attachment metadata, and repeat rule. */
    fun cacheTodoItem(item: TodoItemResponseBody) {
        // The series row is written before the item row that references it.
        item.repeat?.let { repeat ->
            database.seriesQueries.insertOrReplace(
                id = repeat.seriesId,
                listId = item.listId,
                intervalCount = repeat.intervalCount.toLong(),
                intervalUnit = repeat.intervalUnit,
                schedule = repeat.schedule,
                revealLeadDays = repeat.revealLeadDays.toLong(),
                weekdays = encodeWeekdays(repeat.weekdays),
                weekOfMonth = repeat.nthWeekday?.week,
                monthWeekday = repeat.nthWeekday?.weekday,
            )
        }
        database.todoItemsQueries.insertOrReplace(
            id = item.id,
            listId = item.listId,
            title = item.title.take(TextLimits.TITLE),
            description = item.description?.take(TextLimits.DESCRIPTION),
            dueDate = item.dueDate,
            dueTime = item.dueTime,
            priority = item.priority,
            orderingKey = item.orderingKey,
            seriesId = item.repeat?.seriesId,
            revealDate = item.revealDate,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
            reminderOffset = item.reminderOffset,
            publicLinkToken = item.publicLinkToken,
        )
        database.replaceAssignees(
            todoItemId = item.id,
            assignees = item.assignees.map {
                // Cached assignees are rebuilt from the server list, so an assignee the server
                // dropped disappears.
                Assignee(it.userId, it.displayName, it.avatarVersion)
            },
        )
        // The item's attachment rows are replaced wholesale.
        database.attachmentsQueries.deleteAllForTodoItem(item.id)
        item.attachments.forEach { database.cacheAttachment(it) }
    }

    fun cacheSubitem(subitem: SubitemResponseBody) {
        database.subitemsQueries.insertOrReplace(
            id = subitem.id,
            todoItemId = subitem.todoItemId,
            title = subitem.title.take(TextLimits.SUBITEM_TITLE),
            done = subitem.done,
            orderingKey = subitem.orderingKey,
            createdAt = subitem.createdAt,
            updatedAt = subitem.updatedAt,
        )
    }

    /**
     * The optimistic apply of a freshly recorded [change] — a local user action, so every
     * list or subitem set it touches is marked.
     */
    suspend fun applyLocally(change: Change, changedAt: Instant) = write { writing ->
        applyCounted(writing, change, changedAt)
    }

    /**
     * Re-applies [queued] over the cache in one transaction. A create over an already cached
     * row is a no-op.
     */
    suspend fun reapply(queued: List<QueuedChange>) = withContext(ioDispatcher) {
        // Nothing is touched here, so a later snapshot replacement is not skipped because of this
        // re-apply. applyChange still forgets each affected list's hash.
        database.transaction {
            queued.forEach { applyChange(it.change, it.changedAt) }
        }
    }

    private fun applyCounted(writing: LocalWrites.Writing, change: Change, changedAt: Instant) {
        if (change.subitemId != null) {
            // A subitem change only touches its item's subitem set, not the list.
            writing.touch(LocalWrites.subitemsOf(change.todoItemId))
        } else {
            // A move touches both its source and its target list.
            writing.touch(LocalWrites.list(change.listId))
            if (change is Change.MoveTodoItem) writing.touch(LocalWrites.list(change.targetListId))
        }
        // applyChange forgets the list's hash even for a subitem change, although only the subitem
        // set was touched.
        applyChange(change, changedAt)
    }

    /**
     * This is not counted on its own. Callers that need the touch marks go through applyCounted.
     */
    private fun applyChange(change: Change, changedAt: Instant) {
        // The change edits the cached rows, so the list's recorded hash no longer describes them.
        forgetHash(change.listId)
        // A move changes both lists.
        if (change is Change.MoveTodoItem) forgetHash(change.targetListId)
        when (change) {
            is Change.CreateTodoItem -> insertTodoItem(change, changedAt)
            is Change.SetTodoItem -> setTodoItemField(
                listId = change.listId,
                todoItemId = change.todoItemId,
                field = change.field,
            )
            // Archiving changes no cached row here.
            is Change.ArchiveTodoItem -> Unit
            is Change.DeleteTodoItem -> deleteTodoItemRow(change.todoItemId)
            is Change.MoveTodoItem -> moveTodoItem(change)
            is Change.CreateSubitem -> insertSubitem(change, changedAt)
            is Change.SetSubitem -> setSubitemField(change.subitemId, change.field)
            is Change.DeleteSubitem -> database.subitemsQueries.deleteById(change.subitemId)
        }
    }

    private fun moveTodoItem(change: Change.MoveTodoItem) {
        val cached = database.todoItemsQueries.selectById(change.todoItemId).executeAsOneOrNull()
            // Not cached: nothing to move.
            ?: return
        // Moving into the list the item is already in keeps its ordering key.
        if (cached.listId == change.targetListId) return
        // The key is read before the move, so the item lands after the target list's current last
        // item. When the target list is empty, next gets null.
        val last: String? =
            database.todoItemsQueries.maxOrderingKeyForList(change.targetListId).executeAsOneOrNull()?.maxKey
        // The item's series row follows the item to the target list.
        database.seriesQueries.moveToList(
            listId = change.targetListId,
            id = change.todoItemId,
        )
        database.todoItemsQueries.moveToList(
            listId = change.targetListId,
            orderingKey = OrderingKeyGenerator.next(last),
            id = change.todoItemId,
        )
    }

    private fun insertTodoItem(change: Change.CreateTodoItem, changedAt: Instant) {
        // The item is already cached: the first copy stands.
        if (database.todoItemsQueries.selectById(change.todoItemId).executeAsOneOrNull() != null) return
        // A new item is appended after the list's last key. In an empty list, next gets null.
        val last: String? = database.todoItemsQueries.maxOrderingKeyForList(change.listId).executeAsOneOrNull()?.maxKey
        // An item created without a reminder offset defaults to AT_DUE_TIME. It starts with no
        // series; setRepeat below links one.
        database.todoItemsQueries.insertOrReplace(
            id = change.todoItemId,
            listId = change.listId,
            title = change.title,
            description = change.description,
            dueDate = change.dueDate,
            dueTime = change.dueTime,
            priority = change.priority,
            orderingKey = OrderingKeyGenerator.next(last),
            seriesId = null,
            revealDate = null,
            createdAt = changedAt,
            updatedAt = changedAt,
            reminderOffset = change.reminderOffset ?: ReminderOffset.AT_DUE_TIME,
            publicLinkToken = null,
        )
        database.replaceAssignees(
            todoItemId = change.todoItemId,
            assignees = change.allAssignees.map { it.toCached() },
        )
        // This runs after the insert so setRepeat finds the row. With no series id yet, the item
        // gets a local series, e.g. item "abc" gets "local-series-abc".
        change.repeat?.let { setRepeat(change.listId, change.todoItemId, it) }
    }

    private fun setTodoItemField(listId: String, todoItemId: String, field: TodoItemField) {
        val todoQueries = database.todoItemsQueries
        when (field) {
            is TodoItemField.Title -> todoQueries.updateTitle(title = field.value, id = todoItemId)
            is TodoItemField.Description -> todoQueries.updateDescription(
                description = field.value,
                id = todoItemId,
            )
            is TodoItemField.Due -> todoQueries.updateDue(
                dueDate = field.date,
                dueTime = field.time,
                id = todoItemId,
            )
            is TodoItemField.PriorityField -> todoQueries.updatePriority(field.value, todoItemId)
            is TodoItemField.Reminder -> todoQueries.updateReminderOffset(field.value, todoItemId)
            is TodoItemField.Assignee ->
                database.replaceAssignees(
                    todoItemId = todoItemId,
                    assignees = listOfNotNull(
                        field.userId?.let { Assignee(it, field.displayName, null) },
                    ),
                )
            is TodoItemField.Assignees ->
                database.replaceAssignees(
                    todoItemId = todoItemId,
                    assignees = field.users.map { it.toCached() },
                )
            is TodoItemField.Position ->
                todoQueries.updateOrderingKey(field.orderingKey, todoItemId)
            is TodoItemField.Repeat -> setRepeat(listId, todoItemId, field.settings)
        }
    }

    private fun setRepeat(listId: String, todoItemId: String, settings: RepeatSettings?) {
        // Clearing the repeat unlinks the item and drops its reveal date. The series row itself is
        // left in place here.
        if (settings == null) {
            database.todoItemsQueries.updateSeries(seriesId = null, revealDate = null, id = todoItemId)
            return
        }
        val current = database.todoItemsQueries
            .selectById(todoItemId)
            .executeAsOneOrNull()
        // An item that already has a series keeps its series id, so insertOrReplace rewrites that
        // series in place.
        val seriesId = current?.seriesId ?: "local-series-$todoItemId"
        database.seriesQueries.insertOrReplace(
            id = seriesId,
            listId = listId,
            intervalCount = settings.intervalCount.toLong(),
            intervalUnit = settings.intervalUnit,
            schedule = settings.schedule,
            revealLeadDays = settings.revealLeadDays.toLong(),
            weekdays = encodeWeekdays(settings.weekdays),
            weekOfMonth = settings.nthWeekday?.week,
            monthWeekday = settings.nthWeekday?.weekday,
        )
        // The row is re-read so its existing reveal date is kept while the series link is set.
        val revealDate = database.todoItemsQueries.selectById(todoItemId)
            .executeAsOneOrNull()?.revealDate
        database.todoItemsQueries.updateSeries(seriesId, revealDate, todoItemId)
    }

    /**
     * The last key is read before the duplicate check, but it is only used when the subitem is
     * new.
     */
    private fun insertSubitem(change: Change.CreateSubitem, changedAt: Instant) {
        val last: String? =
            database.subitemsQueries.maxOrderingKeyForTodoItem(change.todoItemId).executeAsOneOrNull()?.maxKey
        // Subitem already cached: first one wins, as in insertTodoItem.
        val present = database.subitemsQueries
            .selectForTodoItem(change.todoItemId)
            .executeAsList()
            .any { it.id == change.subitemId }
        if (present) return
        database.subitemsQueries.insertOrReplace(
            id = change.subitemId,
            todoItemId = change.todoItemId,
            title = change.title,
            done = false,
            orderingKey = OrderingKeyGenerator.next(last),
            createdAt = changedAt,
            updatedAt = changedAt,
        )
    }

    private fun setSubitemField(subitemId: String, field: SubitemField) {
        val queries = database.subitemsQueries
        when (field) {
            is SubitemField.Title -> queries.updateTitle(title = field.value, id = subitemId)
            is SubitemField.Done -> queries.updateDone(done = field.value, id = subitemId)
            is SubitemField.Position ->
                queries.updateOrderingKey(field.orderingKey, subitemId)
        }
    }

    /**
     * block receives the Writing of this counted write, so touches made inside it belong to this
     * write.
     */
    private suspend fun <T> write(block: (LocalWrites.Writing) -> T): T =
        writes.write {
            withContext(ioDispatcher) {
                // One transaction per write, inside the counted write, so the mark lands
                // together with the data.
                database.transactionWithResult { block(this@write) }
            }
        }

    /**
     * Unlike write, this is not counted and touches nothing. The replace functions call it inside
     * unlessTouchedSince.
     */
    private suspend fun <T> transaction(block: () -> T): T =
        withContext(ioDispatcher) {
            database.transactionWithResult { block() }
        }

    private fun touchList(writing: LocalWrites.Writing, listId: String) {
        writing.touch(LocalWrites.list(listId))
        forgetHash(listId) // the list's recorded hash no longer describes the cache
    }

    private fun forgetHash(listId: String): QueryResult<Long> =
        database.listItemsHashesQueries.deleteForList(listId)

    private fun cachedListIdOf(todoItemId: String): String? =
        database.todoItemsQueries
            .selectById(todoItemId)
            .executeAsOneOrNull()
            ?.listId

    private fun deleteTodoItemRow(todoItemId: String) {
        // Child rows are deleted explicitly for this one item rather than swept for the whole
        // cache.
        database.todoItemsQueries.deleteById(todoItemId)
        database.todoItemAssigneesQueries.deleteForTodoItem(todoItemId)
        database.subitemsQueries.deleteAllForTodoItem(todoItemId)
        database.attachmentsQueries.deleteAllForTodoItem(todoItemId)
        // Drop series that no cached item references any more.
        database.seriesQueries.deleteWithoutTodoItem()
    }

    private companion object {
        // Prefix of series ids made up on this device for a repeat that has no series id yet.
        const val LOCAL_SERIES_PREFIX = "local-series-"
    }
}
