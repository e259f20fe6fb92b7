package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemDraft

/**
 * Copies the source item into a new [TodoItemDraft].
 */
internal fun TodoItem.duplicateDraft(): TodoItemDraft = TodoItemDraft(
    title = title,
    description = description,
    dueDate = dueDate,
    dueTime = dueTime,
    priority = priority,
    assigneeIds = assigneeIds,
    reminderOffset = reminderOffset,
)
