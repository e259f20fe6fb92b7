package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListColour
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoList
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes the user's lists.
 */
interface ListRepository {
    /**
     * Observes the current user's lists.
     */
    fun observeLists(): Flow<List<TodoList>>

    /**
     * Pulls the user's lists from the backend ([observeLists] re-emits).
     */
    suspend fun refresh(): Result<Unit>

    /**
     * Creates a new list named [name] with [icon]; success carries the new list's id.
     */
    suspend fun createList(
        name: String,
        icon: ListIcon,
        /** The user's chosen accent. */
        colour: ListColour? = null,
        /** Whether the list is shown on Home. */
        showOnHome: Boolean = true,
    ): Result<ListId>

    /**
     * Edits [listId] to the given [name] / [icon] / [colour] / [showOnHome].
     */
    suspend fun editList(
        listId: ListId,
        name: String,
        icon: ListIcon,
        /** The user's chosen accent. */
        colour: ListColour,
        /** Whether the list is shown on Home. */
        showOnHome: Boolean = true,
    ): Result<Unit>

    /**
     * Moves [listId] to [orderingKey].
     */
    suspend fun reorderList(
        listId: ListId,
        orderingKey: String,
    ): Result<Unit>

    /**
     * Deletes [listId].
     */
    suspend fun deleteList(listId: ListId): Result<Unit>

    /**
     * Leaves [listId].
     */
    suspend fun leaveList(listId: ListId): Result<Unit>

    /**
     * Forgets [listId] locally.
     */
    suspend fun forgetList(listId: ListId)
}
