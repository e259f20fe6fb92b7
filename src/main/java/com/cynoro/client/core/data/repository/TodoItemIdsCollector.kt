package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItemId

import kotlinx.coroutines.flow.FlowCollector

internal class TodoItemIdsCollector(
    private val collector: FlowCollector<Set<TodoItemId>>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Wraps each raw string; suspends until the downstream collector has handled the set.
        collector.emit(value.map(::TodoItemId).toSet())
    }
}
