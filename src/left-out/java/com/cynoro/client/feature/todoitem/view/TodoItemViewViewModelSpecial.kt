package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel.Details
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

/**
 * Emits the details from the source that fits the item.
 *
 * - An archived item comes from the fetched state; until that arrives, a placeholder
 *   without an item is emitted.
 * - Any other item and its attachments are observed from the repositories. */
internal suspend fun TodoItemViewViewModel.emitDetails(
    collector: FlowCollector<Details>,
    isArchived: Boolean,
) {
    val details = if (isArchived) {
        // A null fetched value becomes a placeholder still flagged archived, with no item.
        fetched.map { it ?: Details(true, null, emptyList()) }
    } else {
        // Emits only after both repositories have emitted once, then again on each change to
        // either.
        combine(
            todoItemRepository.observeTodoItem(todoItemId),
            attachmentRepository.observeAttachments(todoItemId),
        ) { item, attachments -> Details(false, item, attachments) }
    }
    // Suspends for as long as the chosen flow keeps emitting.
    collector.emitAll(details)
}
