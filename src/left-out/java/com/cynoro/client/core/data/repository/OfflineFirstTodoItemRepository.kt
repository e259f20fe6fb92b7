/*
 * Serves to-do items by reading the local SQLDelight database as flows, and sends writes to the
 * OfflineStore as Change records. refresh and resortTodoItems call the network first and then hand
 * the result to the store. Each read flow joins item rows with series rows to rebuild repeat
 * rules, and most of them drop items the store reports as completing. Archive undo is handled by
 * the store through the undo window. Re-sort undo is an in-memory snapshot per list, held only by
 * this instance, that expires after the same window.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.dataResult
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.RepeatSettings
import com.cynoro.client.core.data.sync.TodoItemField
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.ResortCriterion as ResortCriterionDto
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Offline-first [TodoItemRepository]: the observe methods read the local [database]; mutations
 * are submitted to the [store]; [refresh] fetches a list from the network and replaces the
 * cached one.
 */
internal class OfflineFirstTodoItemRepository(
    private val network: TodoItemNetworkDataSource,
    private val database: CynoroDatabase,
    private val store: OfflineStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
    private val today: () -> LocalDate = { Clock.System.todayIn(TimeZone.currentSystemDefault()) },
) : TodoItemRepository {

    // The same length governs both the archive submit and the re-sort expiry timer, so both undo
    // offers last equally long.
    private val undoWindow: Duration = DEFAULT_UNDO_WINDOW

    // Keyed by ListId, so each list has at most one pending re-sort undo, and a newer re-sort
    // overwrites it; the entries live only in memory.
    private val pendingResortUndo = MutableStateFlow<Map<ListId, ResortUndoState>>(emptyMap())

    // Series rows keyed by id, used to resolve each item's repeat rule.
    private val seriesById: Flow<Map<String, SeriesEntity>> =
        database.seriesQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associateBy { it.id } }

    // Items the OfflineStore is currently completing; hidden from the observed items.
    private val completing: Flow<Set<TodoItemId>> =
        store.observeCompleting().map { ids -> ids.mapTo(mutableSetOf(), ::TodoItemId) }

    // Emits again whenever the list's rows, any series row or the completing set changes; an item
    // whose seriesId has no loaded series row gets a null repeat.
    override fun observeActiveTodoItems(listId: ListId): Flow<List<TodoItem>> =
        combine(
            database.todoItemsQueries.selectForList(listId.value).asFlow().mapToList(ioDispatcher),
            seriesById,
            completing,
        ) { rows, series, hidden -> rows.map { it.toModel(series) }.filterNot { it.id in hidden } }

    // Same join and filter as observeActiveTodoItems, but over the rows of every list.
    override fun observeAllActiveTodoItems(): Flow<List<TodoItem>> =
        combine(
            database.todoItemsQueries.selectAll().asFlow().mapToList(ioDispatcher),
            seriesById,
            completing,
        ) { rows, series, hidden -> rows.map { it.toModel(series) }.filterNot { it.id in hidden } }

    // Emits null both when no row exists and while the store is completing the item.
    override fun observeTodoItem(todoItemId: TodoItemId): Flow<TodoItem?> =
        combine(
            database.todoItemsQueries.selectById(todoItemId.value)
                .asFlow()
                .mapToOneOrNull(ioDispatcher),
            seriesById,
            completing,
        ) { row, series, hidden -> row?.toModel(series)?.takeIf { it.id !in hidden } }

    // Does not filter out completing items; it keeps only rows whose id the store lists as
    // undoable, in the order selectAll returns them rather than the store's order.
    override fun observeUndoableCompletions(): Flow<List<TodoItem>> =
        combine(
            database.todoItemsQueries.selectAll().asFlow().mapToList(ioDispatcher),
            seriesById,
            store.observeUndoableCompletions(),
        ) { rows, series, undoable ->
            rows.filter { it.id in undoable }.map { it.toModel(series) }
        }

    override suspend fun refresh(listId: ListId): Result<Unit> = dataResult {
        val todoItems = network.getTodoItems(listId.value)
        // Reached only after the fetch succeeds, so a failed fetch leaves the cached list
        // untouched.
        store.replaceList(listId.value, todoItems)
    }

    override suspend fun createTodoItem(
        listId: ListId,
        draft: TodoItemDraft,
        subitemTitles: List<String>,
    ): Result<TodoItemId> = dataResult {
        // The id is generated locally so the subitems can refer to the new item.
        val id = Uuid.random().toString()
        // Passes no undo window here, unlike the archive submit.
        store.submit(
            Change.CreateTodoItem(
                listId = listId.value,
                id = id,
                title = draft.title,
                description = draft.description,
                dueDate = draft.dueDate,
                dueTime = draft.dueTime,
                priority = draft.priority,
                assigneeId = draft.assigneeId?.value,
                repeatSettings = draft.repeat?.toSettings(),
            ),
        )
        // Subitems are submitted after the parent, in order.
        subitemTitles.forEach { title ->
            store.submit(Change.CreateSubitem(listId.value, todoItemId = id, subitemId = Uuid.random().toString(), title = title))
        }
        // This is the same id placed in the CreateTodoItem change, and each subitem got its own
        // fresh UUID.
        TodoItemId(id)
    }

    override suspend fun updateTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        draft: TodoItemDraft,
    ): Result<Unit> = dataResult {
        // Reads the row and its series together on ioDispatcher, giving a pair of the row, or
        // null, and the repeat, or null.
        val (current, repeat) = withContext(ioDispatcher) {
            val row = database.todoItemsQueries.selectById(todoItemId.value).executeAsOneOrNull()
            // Finds the series by scanning every series row for a matching id; the repeat is null
            // when the row has no seriesId or no row matches.
            val series = row?.seriesId
                ?.let { seriesId -> database.seriesQueries.selectAll().executeAsList().firstOrNull { it.id == seriesId } }
            row to series?.toRepeat()
        }
        // No cached row: nothing to compare against, so nothing is submitted.
        current?.changedFields(repeat, draft)?.forEach { field ->
            store.submit(Change.SetTodoItem(listId.value, todoItemId.value, field))
        }
    }

    override suspend fun requestArchive(listId: ListId, todoItemId: TodoItemId) {
        // Submitted with the undo window. Launched in the application scope so cancelling the
        // caller can't cancel the submit itself; the join keeps this call suspending.
        applicationScope.launch {
            // occurredOn is taken from today() when the launched job runs. Job.join returns
            // normally even if the job failed, so a failing submit is not reported to the caller.
            store.submit(Change.ArchiveTodoItem(listId.value, todoItemId.value, occurredOn = today()), undoWindow)
        }.join()
    }

    override suspend fun undoArchive(todoItemId: TodoItemId) {
        // Only the item id is needed, so no list id is passed to the store.
        store.takeBackCompletion(todoItemId.value)
    }

    override suspend fun deleteTodoItem(listId: ListId, todoItemId: TodoItemId): Result<Unit> = dataResult {
        // One DeleteTodoItem change with no undo window; this repository offers no undo for it.
        store.submit(Change.DeleteTodoItem(listId.value, todoItemId.value))
    }

    override suspend fun reorderTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        orderingKey: String,
    ): Result<Unit> = dataResult {
        // The key is stored unchanged; computing a key that sorts between neighbours is up to the
        // caller.
        store.submit(Change.SetTodoItem(listId.value, todoItemId.value, TodoItemField.Position(orderingKey)))
    }

    override suspend fun resortTodoItems(listId: ListId, criterion: ResortCriterion): Result<Unit> =
        dataResult {
            // The new order comes from the server. Snapshot the current order first, so
            // undoResort can restore it as queued field ops.
            val previousKeys = withContext(ioDispatcher) {
                database.todoItemsQueries.selectForList(listId.value).executeAsList()
                    .map { TodoItemId(it.id) to it.orderingKey }
            }
            // If this call throws, nothing below runs: no undo state is recorded and any earlier
            // pending undo for the list stays as it was.
            val response = network.resortTodoItems(listId.value, criterion.toDto())
            // The server's reordered items are written with storeTodoItems rather than queued as a
            // Change.
            store.storeTodoItems(response)
            // A new re-sort replaces any pending undo of the list and restarts its window.
            pendingResortUndo.value[listId]?.expiry?.cancel()
            // The old expiry must be cancelled first. Its removal is keyed only by listId, so a
            // stale timer would otherwise delete this newer entry early.
            val expiry = applicationScope.launch {
                delay(undoWindow)
                pendingResortUndo.update { it - listId }
            }
            // Replaces any earlier entry, so undo restores the order from just before this latest
            // re-sort.
            pendingResortUndo.update { it + (listId to ResortUndoState(previousKeys, expiry)) }
        }

    override suspend fun undoResort(listId: ListId): Result<Unit> = dataResult {
        // With no pending entry, because it expired, was already undone or never existed, the call
        // succeeds without doing anything.
        val state = pendingResortUndo.value[listId] ?: return@dataResult
        // The timer is cancelled and the entry removed before any submit, so a second undo call
        // finds nothing to do.
        state.expiry.cancel()
        pendingResortUndo.update { it - listId }
        // Each snapshot key is sent back as its own Position change. Items created after the
        // snapshot keep the keys the server gave them.
        state.previousKeys.forEach { (todoItemId, key) ->
            store.submit(Change.SetTodoItem(listId.value, todoItemId.value, TodoItemField.Position(key)))
        }
    }

    /** The draft compared to the cached row; only differing fields become ops. */
    private fun TodoItemEntity.changedFields(repeat: Repeat?, draft: TodoItemDraft): List<TodoItemField> = listOfNotNull(
        TodoItemField.Title(draft.title).takeIf { draft.title != title },
        TodoItemField.Description(draft.description).takeIf { draft.description != description },
        TodoItemField.Due(draft.dueDate, draft.dueTime)
            .takeIf { draft.dueDate != dueDate || draft.dueTime != dueTime },
        TodoItemField.PriorityField(draft.priority).takeIf { draft.priority != priority },
        TodoItemField.Assignee(draft.assigneeId?.value).takeIf { draft.assigneeId?.value != assigneeId },
        TodoItemField.Repeat(draft.repeat?.toSettings()).takeIf { draft.repeat != repeat },
    )

    /** A list's order before a re-sort, and the job that ends its undo window. */
    private data class ResortUndoState(
        val previousKeys: List<Pair<TodoItemId, String>>,
        val expiry: Job,
    )

    // repeatRevealsAt comes from the row's revealDate. Repeat is rebuilt only when the series map
    // holds the row's seriesId.
    private fun TodoItemEntity.toModel(series: Map<String, SeriesEntity>): TodoItem = TodoItem(
        id = TodoItemId(id),
        listId = ListId(listId),
        title = title,
        description = description,
        dueDate = dueDate,
        dueTime = dueTime,
        priority = priority,
        orderingKey = orderingKey,
        createdAt = createdAt,
        updatedAt = updatedAt,
        assigneeId = assigneeId?.let(::UserId),
        assigneeName = assigneeName,
        repeat = seriesId?.let(series::get)?.toRepeat(),
        repeatRevealsAt = revealDate,
        assigneeAvatarVersion = assigneeAvatarVersion,
    )

    // Narrows the stored counts with toInt to build the model Repeat.
    private fun SeriesEntity.toRepeat(): Repeat =
        Repeat(intervalCount.toInt(), intervalUnit, schedule, revealLeadDays.toInt())

    // Goes the other way, turning a model Repeat into the RepeatSettings carried by create and
    // update changes.
    private fun Repeat.toSettings(): RepeatSettings =
        RepeatSettings(intervalCount, intervalUnit, schedule, revealLeadDays)

    // The when is exhaustive, so a new ResortCriterion value needs a matching DTO branch here
    // before the code compiles.
    private fun ResortCriterion.toDto(): ResortCriterionDto = when (this) {
        ResortCriterion.DUE_DATE -> ResortCriterionDto.DUE_DATE
        ResortCriterion.PRIORITY -> ResortCriterionDto.PRIORITY
    }
}
