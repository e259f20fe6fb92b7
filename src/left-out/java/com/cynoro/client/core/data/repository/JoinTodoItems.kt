package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.SeriesEntity
import com.cynoro.client.core.database.TodoItemAssigneeEntity
import com.cynoro.client.core.model.Assignee
import com.cynoro.client.core.model.UserId

private fun joinTodoItems(
    series: List<SeriesEntity>,
    assignees: List<TodoItemAssigneeEntity>,
) = OfflineFirstTodoItemRepository.Joins(
    seriesById = series.associateBy { it.id },
    assigneesByTodoItem =
        assignees.groupBy(TodoItemAssigneeEntity::todoItemId) {
            Assignee(
                userId = UserId(it.userId),
                displayName = it.displayName,
                avatarVersion = it.avatarVersion,
            )
        },
)
