/*
 * Stores the open list's id as one row in the settings table, read as a flow that re-emits when
 * the query's tables change and written on the IO dispatcher.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.ListId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class LocalOpenListRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : OpenListRepository {

    override fun observeOpenList(): Flow<ListId?> =
        database.settingsQueries
            .selectByKey(OPEN_LIST_KEY)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { value -> value?.let { ListId(it) } }

    override suspend fun setOpenList(listId: ListId) {
        withContext(ioDispatcher) {
            database.settingsQueries.upsert(OPEN_LIST_KEY, listId.value)
        }
    }

    private companion object {
        /**
         * Reads and writes share this key, so changing it orphans any saved value.
         */
        const val OPEN_LIST_KEY = "lists.openList"
    }
}
