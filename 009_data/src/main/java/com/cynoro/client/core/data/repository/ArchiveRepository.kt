package com.cynoro.client.core.data.repository

/**
 * Loads and restores a list's archived items.
 */
interface ArchiveRepository {
    /**
     * Fetches one [ArchivePage] of [listId]'s archived items.
     * Pass [cursor] to page further back, or `null` for the first page.
     */
    suspend fun loadPage(
        listId: String,
        cursor: String?,
    ): Result<ArchivePage>

    /**
     * Fetches the archived item [todoItemId] of [listId].
     */
    suspend fun loadTodoItem(
        listId: String,
        todoItemId: String,
    ): Result<FetchedTodoItem>

    /**
     * Previews what restoring the item [todoItemId] of [listId] would do.
     */
    suspend fun previewRestore(
        listId: String,
        todoItemId: String,
    ): Result<RestorePreview>

    /**
     * Restores the archived item [todoItemId] in [listId].
     */
    suspend fun restore(
        listId: String,
        todoItemId: String,
    ): Result<Unit>
}
