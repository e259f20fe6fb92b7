package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow

/**
 * To-do item access: reactive reads and the write operations on to-do items.
 */
interface TodoItemRepository {
    /** Reactive list of the active to-do items of [listId]. */
    fun observeActiveTodoItems(listId: ListId): Flow<List<TodoItem>>

    /** Reactive list of the active to-do items across every list. */
    fun observeAllActiveTodoItems(): Flow<List<TodoItem>>

    /** Reactive list of recently-completed to-do items that can still be undone. */
    fun observeUndoableCompletions(): Flow<List<TodoItem>>

    /** Reactive single-to-do-item detail for [todoItemId]. */
    fun observeTodoItem(todoItemId: TodoItemId): Flow<TodoItem?>

    /** Refresh the to-do items of [listId]. */
    suspend fun refresh(listId: ListId): Result<Unit>

    /**
     * Create a new to-do item with optional subitems and return the new item's id.
     */
    suspend fun createTodoItem(
        listId: ListId,
        draft: TodoItemDraft,
        subitemTitles: List<String> = emptyList(),
    ): Result<TodoItemId>

    /** Update a to-do item from [draft]. */
    suspend fun updateTodoItem(listId: ListId, todoItemId: TodoItemId, draft: TodoItemDraft): Result<Unit>

    /**
     * Request that a to-do item be archived; the request can be undone with [undoArchive].
     */
    suspend fun requestArchive(listId: ListId, todoItemId: TodoItemId)

    /**
     * Undo a recently-requested archive. Returns false if it can no longer be undone.
     */
    suspend fun undoArchive(todoItemId: TodoItemId): Boolean

    /** Delete a to-do item. */
    suspend fun deleteTodoItem(listId: ListId, todoItemId: TodoItemId): Result<Unit>

    /**
     * Move a to-do item into [targetListId].
     */
    suspend fun moveTodoItem(listId: ListId, todoItemId: TodoItemId, targetListId: ListId): Result<Unit>

    /**
     * Reorder a to-do item to [orderingKey].
     */
    suspend fun reorderTodoItem(listId: ListId, todoItemId: TodoItemId, orderingKey: String): Result<Unit>

    /**
     * Apply a sort-by criterion across the to-do items of [listId].
     */
    suspend fun resortTodoItems(listId: ListId, criterion: ResortCriterion): Result<Unit>

    /**
     * Undo the most recent re-sort of [listId].
     */
    suspend fun undoResort(listId: ListId): Result<Unit>
}
