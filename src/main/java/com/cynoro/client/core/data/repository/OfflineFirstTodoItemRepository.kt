package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.dataResult
import com.cynoro.client.core.data.sync.AssigneeRef
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.TodoItemField
import com.cynoro.client.core.data.sync.toRepeat
import com.cynoro.client.core.data.sync.toSettings
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.TodoItemEntity
import com.cynoro.client.core.model.Assignee
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.ResortCriterion as DtoResortCriterion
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
 * today is called inside requestArchive each time, so the archive date is the date when the
 * request is made, not when the repository was built.
 */
class OfflineFirstTodoItemRepository(
    private val network: TodoItemNetworkDataSource,
    private val database: CynoroDatabase,
    private val store: OfflineStore,
    private val ioDispatcher: CoroutineDispatcher,
    /** Scope for work that outlives the caller: archive submits and resort-undo expiry. */
    private val applicationScope: CoroutineScope,
    /** Today's date, passed along with archive requests. */
    private val today: () -> LocalDate = {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    },
) : TodoItemRepository {

    /** Grace period for undoing archives and resorts. */
    private val undoWindow: Duration = DEFAULT_UNDO_WINDOW

    /**
     * In-memory undo for the most recent resort per list: the pre-resort ordering keys and the
     * job that drops them once [undoWindow] has passed.
     */
    private val pendingResortUndo = MutableStateFlow<Map<ListId, ResortUndoState>>(emptyMap())

    /** Series + assignee joins, mapped onto the items — attached at every emission. */
    private val joins: Flow<Joins> = combine(
        database.seriesQueries.selectAll().asFlow().mapToList(ioDispatcher),
        database.todoItemAssigneesQueries.selectAll().asFlow().mapToList(ioDispatcher),
    ) { series, assignees ->
        Joins(
            series = series.associateBy { it.id },
            assignees = assignees.groupingBy { it.todoItemId }
                .fold(emptyList<Assignee>()) { acc, row ->
                    acc + Assignee(UserId(row.userId), row.displayName, row.avatarVersion)
                },
        )
    }

    /** The ids of todo items with a completion in progress; these are hidden from the lists. */
    private val completing: Flow<Set<TodoItemId>> = store.observeCompleting()
        .map { ids -> ids.map { TodoItemId(it) }.toSet() }

    // Re-emits when the list's rows, any series or assignee row, or the completing set change. The
    // hidden filter runs after mapping, so an item under completion drops out of the list while
    // its row still exists.
    override fun observeActiveTodoItems(listId: ListId): Flow<List<TodoItem>> = combine(
        database.todoItemsQueries.selectForList(listId.value)
            .asFlow().mapToList(ioDispatcher),
        joins,
        completing,
    ) { items, join, hidden -> items.map { it.toModel(join) }.filter { it.id !in hidden } }

    // Same pipeline as observeActiveTodoItems, but over every list's rows in one emission.
    override fun observeAllActiveTodoItems(): Flow<List<TodoItem>> = combine(
        database.todoItemsQueries.selectAll().asFlow().mapToList(ioDispatcher),
        joins,
        completing,
    ) { items, join, hidden -> items.map { it.toModel(join) }.filter { it.id !in hidden } }

    // Emits null both when no row exists and when the item is in the completing set, so a
    // collector cannot tell a missing item from one being completed.
    override fun observeTodoItem(todoItemId: TodoItemId): Flow<TodoItem?> = combine(
        database.todoItemsQueries.selectById(todoItemId.value)
            .asFlow().mapToOneOrNull(ioDispatcher),
        joins,
        completing,
    ) { item, join, hidden -> item?.toModel(join)?.takeIf { it.id !in hidden } }

    // Unlike the active observers, this filters on the entity's raw String id before mapping. An
    // undoable id whose row is gone yields nothing.
    override fun observeUndoableCompletions(): Flow<List<TodoItem>> = combine(
        database.todoItemsQueries.selectAll().asFlow().mapToList(ioDispatcher),
        joins,
        store.observeUndoableCompletions(),
    ) { items, join, undoable ->
        items.filter { it.id in undoable }.map { it.toModel(join) }
    }

    // The network fetch is handed to the store as a lambda, so the store runs it as part of its
    // own refresh of that list.
    override suspend fun refresh(listId: ListId): Result<Unit> = dataResult {
        store.refreshList(listId.value) { network.getTodoItems(listId.value) }
    }

    override suspend fun createTodoItem(
        listId: ListId,
        draft: TodoItemDraft,
        subitemTitles: List<String>,
    ): Result<TodoItemId> = dataResult {
        // The id is made on the client, so the item and its subitems can be submitted before any
        // server reply; this one id links all of them.
        val id = Uuid.random().toString()
        // No offset in the draft: fall back to the stored default.
        val reminderOffset = draft.reminderOffset
            ?: withContext(ioDispatcher) { database.defaultReminderOffset() }
        store.submit(
            Change.CreateTodoItem(
                listId = listId.value,
                todoItemId = id,
                title = draft.title,
                description = draft.description,
                dueDate = draft.dueDate,
                dueTime = draft.dueTime,
                priority = draft.priority,
                repeat = draft.repeat?.toSettings(),
                assignees = draft.assigneeIds.map { AssigneeRef(it.value) },
                reminderOffset = reminderOffset,
            ),
        )
        // Subitems are submitted after the parent's create, one at a time in the given order, each
        // with a fresh random id. With no titles, only the item itself is created.
        subitemTitles.forEach { title ->
            store.submit(
                Change.CreateSubitem(listId = listId.value, todoItemId = id, subitemId = Uuid.random().toString(), title = title),
            )
        }
        TodoItemId(id)
    }

    // Reads the stored row, its repeat and its assignees, then submits a change per field that
    // differs. When no row exists for the id, nothing is submitted.
    override suspend fun updateTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        draft: TodoItemDraft,
    ): Result<Unit> = dataResult {
        val (current, currentRepeat, currentAssignees) = withContext(ioDispatcher) {
            val row = database.todoItemsQueries.selectById(todoItemId.value).executeAsOneOrNull()
            // Loads every series and scans for the row's seriesId. A row with no series, or whose
            // series row is missing, gives a null repeat.
            val series = row?.seriesId?.let { id -> database.seriesQueries.selectAll().executeAsList().firstOrNull { it.id == id } }
            // Collected into a set of UserId, which is compared with draft.assigneeIds in
            // changedFields.
            val assignees = database.todoItemAssigneesQueries.selectForTodoItem(todoItemId.value)
                .executeAsList().mapTo(mutableSetOf()) { UserId(it.userId) }
            Triple(row, series?.toRepeat(), assignees)
        }
        if (current != null) {
            // Each changed field goes out as its own SetTodoItem, in changedFields' order. A draft
            // equal to the stored state submits nothing.
            changedFields(current, currentRepeat, currentAssignees, draft).forEach { field ->
                store.submit(Change.SetTodoItem(listId.value, todoItemId.value, field))
            }
        }
    }

    /** Submits the archive with today's date, undoable for [undoWindow]. */
    override suspend fun requestArchive(listId: ListId, todoItemId: TodoItemId) {
        // Runs on the application scope; the caller waits for it to finish.
        applicationScope.launch {
            // holdFor is set to undoWindow, the same period in which undoArchive can call
            // takeBackCompletion. If the caller is cancelled, join throws, but the launched submit
            // keeps running on applicationScope.
            store.submit(
                Change.ArchiveTodoItem(listId.value, todoItemId.value, today()),
                holdFor = undoWindow,
            )
        }.join()
    }

    // Unlike the other writes, this is not wrapped in dataResult; the store's Boolean is returned
    // as is.
    override suspend fun undoArchive(todoItemId: TodoItemId): Boolean = store.takeBackCompletion(todoItemId.value)

    override suspend fun deleteTodoItem(listId: ListId, todoItemId: TodoItemId): Result<Unit> = dataResult {
        store.submit(Change.DeleteTodoItem(listId.value, todoItemId.value))
    }

    override suspend fun moveTodoItem(listId: ListId, todoItemId: TodoItemId, targetListId: ListId): Result<Unit> =
        dataResult {
            store.submit(Change.MoveTodoItem(listId.value, todoItemId.value, targetListId.value))
        }

    // The key is submitted unchanged as a Position field; no other item's key is touched.
    override suspend fun reorderTodoItem(listId: ListId, todoItemId: TodoItemId, orderingKey: String): Result<Unit> =
        dataResult {
            store.submit(Change.SetTodoItem(listId.value, todoItemId.value, TodoItemField.Position(orderingKey)))
        }

    /** Resorts the list on the server and snapshots the prior order for [undoResort]. */
    override suspend fun resortTodoItems(listId: ListId, criterion: ResortCriterion): Result<Unit> =
        dataResult {
            // The snapshot is taken before the network call, so it holds the keys from before the
            // resort. It covers only the rows that selectForList returns at this moment.
            val previousKeys = withContext(ioDispatcher) {
                database.todoItemsQueries.selectForList(listId.value).executeAsList()
                    .map { row -> TodoItemId(row.id) to row.orderingKey }
            }
            // The resort goes to the network, not through store.submit. If this call throws, no
            // later step runs, so any earlier pending undo for the list stays as it was.
            val todoItems = network.resortTodoItems(listId.value, criterion.toDto())
            // The server's re-keyed items are written locally, which makes the list observers
            // re-emit in the new order.
            store.storeTodoItems(todoItems)
            // The previous timer for this list is cancelled first. Otherwise it would fire later
            // and remove the new entry before its own window had passed.
            pendingResortUndo.value[listId]?.expiry?.cancel()
            // The timer removes only this list's entry, so other lists' pending undos are
            // untouched.
            val expiry = applicationScope.launch {
                delay(undoWindow)
                pendingResortUndo.update { it - listId }
            }
            // Replaces any earlier entry for the list, so only the latest resort can be undone.
            // Example: resort by due date, then by priority inside the window; undo restores the
            // order from just before the priority resort, not the original order.
            pendingResortUndo.update { it + (listId to ResortUndoState(previousKeys, expiry)) }
        }

    /** Restores the ordering keys saved by the last resort of the list while its undo window
        is open; does nothing otherwise. */
    override suspend fun undoResort(listId: ListId): Result<Unit> = dataResult {
        // A list with no entry, because it was never resorted or its window has expired, falls
        // through and the call does nothing.
        val pending = pendingResortUndo.value[listId]
        if (pending != null) {
            pending.expiry.cancel()
            // The entry is removed before the keys are submitted, so a second undo after this one
            // finds nothing.
            pendingResortUndo.update { it - listId }
            // Each saved key is resubmitted as a Position change, one per item. Items created
            // after the resort are not in the snapshot and keep their current keys.
            pending.previousKeys.forEach { (todoItemId, key) ->
                store.submit(Change.SetTodoItem(listId.value, todoItemId.value, TodoItemField.Position(key)))
            }
        }
    }

    /** One [TodoItemField] per field the draft changes, in the fixed order title, description,
        due, priority, reminder, assignees, repeat. A draft without a reminder offset leaves the
        reminder as it is. */
    private fun changedFields(
        current: TodoItemEntity,
        currentRepeat: Repeat?,
        currentAssignees: Set<UserId>,
        draft: TodoItemDraft,
    ): List<TodoItemField> = listOfNotNull(
        TodoItemField.Title(draft.title).takeIf { draft.title != current.title },
        TodoItemField.Description(draft.description).takeIf { draft.description != current.description },
        TodoItemField.Due(draft.dueDate, draft.dueTime)
            .takeIf { draft.dueDate != current.dueDate || draft.dueTime != current.dueTime },
        TodoItemField.PriorityField(draft.priority).takeIf { draft.priority != current.priority },
        draft.reminderOffset?.let { offset ->
            TodoItemField.Reminder(offset).takeIf { offset != current.reminderOffset }
        },
        TodoItemField.Assignees(draft.assigneeIds.map { AssigneeRef(it.value) })
            .takeIf { draft.assigneeIds != currentAssignees },
        TodoItemField.Repeat(draft.repeat?.toSettings()).takeIf { draft.repeat != currentRepeat },
    )

    // Missing joins fall back rather than fail: an item with no assignee rows gets an empty list,
    // and a seriesId whose series row is absent gives a null repeat.
    private fun TodoItemEntity.toModel(joins: Joins): TodoItem = TodoItem(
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
        assignees = joins.assignees[id].orEmpty(),
        repeat = seriesId?.let { joins.series[it]?.toRepeat() },
        revealDate = revealDate,
        reminderOffset = reminderOffset,
        publicLinkToken = publicLinkToken,
    )

    // The when has no else branch, so a new ResortCriterion value will not compile until it is
    // mapped here.
    private fun ResortCriterion.toDto(): DtoResortCriterion = when (this) {
        ResortCriterion.DUE_DATE -> DtoResortCriterion.DUE_DATE
        ResortCriterion.PRIORITY -> DtoResortCriterion.PRIORITY
    }

    private data class Joins(
        val series: Map<String, SeriesEntity>,
        val assignees: Map<String, List<Assignee>>,
    )

    /** The order of one list before its last resort, and the timer that expires it. */
    private data class ResortUndoState(
        val previousKeys: List<Pair<TodoItemId, String>>,
        val expiry: Job,
    )
}
