package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItemId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TodoItemIdsFlow(
    private val source: Flow<Set<String>>,
) : Flow<Set<TodoItemId>> {
    /**
     * Adds no buffering: each upstream set is converted and forwarded as it arrives.
     */
    override suspend fun collect(collector: FlowCollector<Set<TodoItemId>>) {
        source.collect(TodoItemIdsCollector(collector))
    }
}
