package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.DueChoice
import com.cynoro.client.core.model.PriorityChoice
import com.cynoro.client.core.model.TodoItemFilter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Local, per-device [FilterRepository]. Filters are stored as JSON in the SQLDelight `settings`
 * table, each [FilterScope] under its own key (`filter.home` / `filter.list.<listId>`).
 */
class LocalFilterRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : FilterRepository {

    /**
     * Emits again whenever the settings row for this key changes. A missing row and an undecodable
     * value both come out as NONE.
     */
    override fun observe(scope: FilterScope): Flow<TodoItemFilter> =
        database.settingsQueries.selectByKey(key(scope))
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { stored -> stored?.let { decode(it) } ?: TodoItemFilter.NONE }

    override suspend fun set(scope: FilterScope, filter: TodoItemFilter) {
        withContext(ioDispatcher) {
            // A row is never written for NONE. Because it is deleted instead, an absent key and
            // NONE read back the same.
            if (filter == TodoItemFilter.NONE) {
                database.settingsQueries.deleteByKey(key(scope))
            } else {
                database.settingsQueries.upsert(key(scope), json.encodeToString(StoredFilter.serializer(), filter.stored()))
            }
        }
    }

    /** A stored value that can't be decoded returns null, so it reads as "no filter". */
    private fun decode(raw: String): TodoItemFilter? =
        try {
            json.decodeFromString(StoredFilter.serializer(), raw).toFilter()
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * For example, ListDetail with listId 42 maps to "filter.list.42".
     */
    private fun key(scope: FilterScope): String = when (scope) {
        FilterScope.Home -> HOME_KEY
        is FilterScope.ListDetail -> LIST_KEY_PREFIX + scope.listId
    }

    /**
     * Field defaults let stored JSON that lacks a field still decode.
     */
    @Serializable
    private data class StoredFilter(
        val query: String = "",
        val priorities: Set<PriorityChoice> = emptySet(),
        val due: DueChoice? = null,
        val mineOnly: Boolean = false,
    ) {
        fun toFilter() = TodoItemFilter(query, priorities, due, mineOnly)
    }

    private fun TodoItemFilter.stored() = StoredFilter(query, priorities, due, mineOnly)

    private companion object {
        const val HOME_KEY = "filter.home"
        const val LIST_KEY_PREFIX = "filter.list."
        // Setting ignoreUnknownKeys lets values carrying extra fields decode instead of throwing.
        val json = Json { ignoreUnknownKeys = true }
    }
}
