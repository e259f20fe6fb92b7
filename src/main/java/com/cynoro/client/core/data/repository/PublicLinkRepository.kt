package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/**
 * Public-link repository. Creates a public link for a to-do item, or revokes one.
 */
interface PublicLinkRepository {
    /** Create a public link for [todoItemId], returning the shareable URL. */
    suspend fun share(listId: ListId, todoItemId: TodoItemId): Result<String>

    /** Revoke a to-do item's public link. */
    suspend fun revoke(listId: ListId, todoItemId: TodoItemId): Result<Unit>
}
