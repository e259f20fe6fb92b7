package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.sync.Change
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.SubitemField
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.SubitemEntity
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update

/**
 * Offline-first [SubitemRepository]: subitem reads serve the local cache;
 * [refresh] loads the network snapshot into it through [OfflineStore].
 * Writes are submitted to [OfflineStore] as [Change]s.
 */
class OfflineFirstSubitemRepository(
    private val network: SubitemNetworkDataSource,
    private val database: CynoroDatabase,
    private val store: OfflineStore,
    private val ioDispatcher: CoroutineDispatcher,
) : SubitemRepository {

    /**
     * Number of active collectors of [observeSubitems] per item; [isOpen]
     * reports whether an item is currently being observed.
     */
    private val watchers = MutableStateFlow<Map<TodoItemId, Int>>(emptyMap())

    /**
     * The query re-emits whenever its tables change, and rows are read on ioDispatcher. Each
     * collection counts separately, so two screens collecting the same item raise its count to 2.
     */
    override fun observeSubitems(todoItemId: TodoItemId): Flow<List<Subitem>> =
        database.subitemsQueries.selectForTodoItem(todoItemId.value)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toModel() } }
            .onStart {
                watchers.update {
                    it + (todoItemId to (it[todoItemId] ?: 0) + 1)
                }
            }
            // onCompletion also fires on cancellation, so a watched count
            // cannot leak and leave an item reported as open.
            .onCompletion {
                watchers.update {
                    // A missing entry defaults to 1, so the count bottoms out at 0 instead of
                    // going negative. The entry is kept at 0 rather than removed, which isOpen
                    // treats as closed.
                    it + (todoItemId to (it[todoItemId] ?: 1) - 1)
                }
            }

    override suspend fun refresh(listId: ListId, todoItemId: TodoItemId): Result<Unit> =
        try {
            // The fetch is handed over as a lambda, so the network call runs inside
            // refreshSubitems. A throw from either the fetch or the store lands in the catch
            // below.
            store.refreshSubitems(todoItemId.value) { network.getSubitems(listId.value, todoItemId.value) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // This catch must come before the Exception catch. Otherwise cancellation would be
            // swallowed into a Result.failure and the cancelled coroutine would keep running.
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun createSubitem(
        listId: ListId,
        todoItemId: TodoItemId,
        title: String,
    ): Result<Unit> =
        try {
            // Each call draws a fresh subitemId, so two calls with the same title submit two
            // separate creates.
            val change = Change.CreateSubitem(
                listId = listId.value,
                todoItemId = todoItemId.value,
                subitemId = Uuid.random().toString(),
                title = title,
            )
            // Success here only means submit returned without throwing.
            store.submit(change)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun renameSubitem(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        title: String,
    ): Result<Unit> = set(listId, todoItemId, subitemId, SubitemField.Title(title))

    override suspend fun setSubitemDone(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        done: Boolean,
    ): Result<Unit> = set(listId, todoItemId, subitemId, SubitemField.Done(done))

    override suspend fun deleteSubitem(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
    ): Result<Unit> =
        try {
            // A delete carries only the three ids and no field data.
            val change = Change.DeleteSubitem(
                listId = listId.value,
                todoItemId = todoItemId.value,
                subitemId = subitemId.value,
            )
            store.submit(change)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    /**
     * Renaming, marking done and reordering all go through set. They differ only in the
     * SubitemField variant, and here the ordering key is passed through unchanged as Position.
     */
    override suspend fun reorderSubitem(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        orderingKey: String,
    ): Result<Unit> = set(listId, todoItemId, subitemId, SubitemField.Position(orderingKey))

    /**
     * Submits a single-field edit of a subitem as a [Change.SetSubitem].
     */
    private suspend fun set(
        listId: ListId,
        todoItemId: TodoItemId,
        subitemId: SubitemId,
        field: SubitemField,
    ): Result<Unit> =
        try {
            // The ids are unwrapped to their raw values because Change holds plain values, not the
            // typed id wrappers.
            val change = Change.SetSubitem(
                listId = listId.value,
                todoItemId = todoItemId.value,
                subitemId = subitemId.value,
                field = field,
            )
            store.submit(change)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    /**
     * Reads the current snapshot of the counter without suspending. An item that was never
     * observed has no entry and reports false.
     */
    internal fun isOpen(todoItemId: TodoItemId): Boolean =
        (watchers.value[todoItemId] ?: 0) > 0

    /**
     * Rewraps the row's raw id columns in typed ids, the reverse of the unwrapping done when
     * building changes.
     */
    private fun SubitemEntity.toModel(): Subitem =
        Subitem(
            id = SubitemId(id),
            todoItemId = TodoItemId(todoItemId),
            title = title,
            done = done,
            orderingKey = orderingKey,
        )
}
