package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.SubitemId
import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow

/**
 * The subitems data contract. A subitem is a step of one todo item.
 */
interface SubitemRepository {
    /** A stream of the todo item's subitems. */
    fun observeSubitems(todoItemId: TodoItemId): Flow<List<Subitem>>

    /** Refreshes the subitems list. */
    suspend fun refresh(listId: ListId, todoItemId: TodoItemId): Result<Unit>

    /** Creates a subitem with the given [title]. */
    suspend fun createSubitem(listId: ListId, todoItemId: TodoItemId, title: String): Result<Unit>

    /** Renames a subitem. */
    suspend fun renameSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId, title: String): Result<Unit>

    /** Marks the subitem done/undone. */
    suspend fun setSubitemDone(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId, done: Boolean): Result<Unit>

    /** Deletes the subitem. */
    suspend fun deleteSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId): Result<Unit>

    /**
     * Reorders the subitem by giving it a new [orderingKey].
     */
    suspend fun reorderSubitem(listId: ListId, todoItemId: TodoItemId, subitemId: SubitemId, orderingKey: String): Result<Unit>
}
