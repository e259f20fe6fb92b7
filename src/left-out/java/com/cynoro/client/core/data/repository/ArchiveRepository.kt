package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import kotlin.Result

/**
 * Fetches a list's archive page by page, and resolves one archive todo.
 */
public interface ArchiveRepository {
    /**
     * Fetches one page of [listId]'s archive and returns its rows with the cursor
     * to fetch the next page.
     *
     * @param listId the list whose archive to read.
     * @param cursor the `nextCursor` echoed from the previous page, or `null` for
     *   the first page.
     */
    public suspend fun loadPage(
        listId: ListId,
        cursor: String?,
    ): Result<ArchivePage>

    /**
     * Fetches one archive todo of [listId] by [todoItemId], with its attachments.
     */
    public suspend fun loadTodoItem(
        listId: ListId,
        todoItemId: TodoItemId,
    ): Result<FetchedTodoItem>
}
