package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.ResortCriterion
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow

/**
 * Provides access to the caller's todo items.
 */
interface TodoItemRepository {
    /** The active todo items of one list as a Flow. */
    fun observeActiveTodoItems(listId: ListId): Flow<List<TodoItem>>

    /**
     * The active todo items across all of the caller's lists as a Flow.
     */
    fun observeAllActiveTodoItems(): Flow<List<TodoItem>>

    /** One todo item as a Flow. */
    fun observeTodoItem(todoItemId: TodoItemId): Flow<TodoItem>

    /** Refreshes one list's active todo items. */
    suspend fun refresh(listId: ListId): Result<Unit>

    /** Creates a todo item in the given list and returns its id. [subitemTitles] seeds the item's
     * subitem list. */
    suspend fun createTodoItem(
        listId: ListId,
        draft: TodoItemDraft,
        subitemTitles: List<String> = emptyList(),
    ): Result<TodoItemId>

    /** Updates one todo item from [draft]. */
    suspend fun updateTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        draft: TodoItemDraft,
    ): Result<Unit>

    /**
     * Requests archiving the todo item; a pending request can be cancelled with [undoArchive].
     */
    suspend fun requestArchive(
        listId: ListId,
        todoItemId: TodoItemId,
    )

    /**
     * Cancels a pending [requestArchive].
     */
    suspend fun undoArchive(todoItemId: TodoItemId)

    /** Deletes the todo item. */
    suspend fun deleteTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
    ): Result<Unit>

    /**
     * Reorders the todo item by giving it a new [orderingKey], supplied by the caller.
     */
    suspend fun reorderTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
        orderingKey: String,
    ): Result<Unit>

    /**
     * Reorders every todo item in the list per [criterion].
     */
    suspend fun resortTodoItems(
        listId: ListId,
        criterion: ResortCriterion,
    ): Result<Unit>

    /**
     * Undoes the list's most recent resort.
     */
    suspend fun undoResort(listId: ListId): Result<Unit>

    /** A stream of the todo items whose completion can still be undone. */
    fun observeUndoableCompletions(): Flow<List<TodoItem>>
}
