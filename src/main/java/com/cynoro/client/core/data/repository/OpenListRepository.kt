package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.ListId
import kotlinx.coroutines.flow.Flow

/**
 * The list the user last had open, persisted so it can be returned to.
 */
interface OpenListRepository {
    /** The persisted open list id. */
    fun observeOpenList(): Flow<ListId?>
    /**
     * Takes only a non-null id, so this interface cannot clear it.
     */
    suspend fun setOpenList(listId: ListId)
}
