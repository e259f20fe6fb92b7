package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList
import kotlin.Result
import kotlinx.coroutines.flow.Flow

/**
 * Reads the user's lists and writes list management.
 *
 * Invitations live on a sibling [InvitationRepository].
 */
public interface ListRepository {
    /** Reactive list of the user's lists. */
    public fun observeLists(): Flow<List<TodoList>>

    /** Fetches the latest lists from the service. */
    public suspend fun refresh(): Result<Unit>

    /**
     * Creates a list named [name] with [emojiIcon].
     */
    public suspend fun createList(
        name: String,
        emojiIcon: String,
    ): Result<Unit>

    /**
     * Changes the name and icon of the list at [listId].
     */
    public suspend fun editList(
        listId: ListId,
        name: String,
        emojiIcon: String,
    ): Result<Unit>

    /**
     * Moves the list at [listId] to a new [orderingKey].
     */
    public suspend fun reorderList(
        listId: ListId,
        orderingKey: String,
    ): Result<Unit>

    /**
     * Deletes the owned list at [listId].
     */
    public suspend fun deleteList(listId: ListId): Result<Unit>

    /**
     * Leaves the shared list at [listId].
     */
    public suspend fun leaveList(listId: ListId): Result<Unit>

    /**
     * Forgets the list at [listId] locally.
     */
    public suspend fun forgetList(listId: ListId)
}
