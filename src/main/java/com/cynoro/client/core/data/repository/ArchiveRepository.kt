package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/**
 * Loads and restores a list's archived items.
 */
interface ArchiveRepository {
    /**
     * Fetches one [ArchivePage] of [listId]'s archived items.
     * Pass [cursor] to page further back, or `null` for the first page.
     */
    suspend fun loadPage(
        listId: ListId,
        cursor: String?,
    ): Result<ArchivePage>

    /**
     * Fetches the archived item [todoItemId] of [listId].
     */
    suspend fun loadTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
    ): Result<FetchedTodoItem>

    /**
     * Previews what restoring the item [todoItemId] of [listId] would do.
     */
    suspend fun previewRestore(
        listId: ListId,
        todoItemId: TodoItemId,
    ): Result<RestorePreview>

    /**
     * Restores the archived item [todoItemId] in [listId].
     */
    suspend fun restore(
        listId: ListId,
        todoItemId: TodoItemId,
    ): Result<Unit>
}
