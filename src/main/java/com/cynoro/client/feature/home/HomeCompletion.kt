package com.cynoro.client.feature.home

import com.cynoro.client.core.model.TodoItemId

data class HomeCompletion(
    val id: Long,
    val todoItemId: TodoItemId,
    val title: String
)
