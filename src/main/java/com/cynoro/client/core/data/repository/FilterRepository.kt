package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItemFilter
import kotlinx.coroutines.flow.Flow

/**
 * The per-surface feed filters, one per [FilterScope].
 *
 * [observe] emits the stored [TodoItemFilter] for a scope; [set] stores a new one.
 */
interface FilterRepository {
    fun observe(scope: FilterScope): Flow<TodoItemFilter>

    /**
     * Stores filter for this scope only; each list's detail feed has its own ListDetail scope.
     */
    suspend fun set(
        scope: FilterScope,
        filter: TodoItemFilter,
    )
}
