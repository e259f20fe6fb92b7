package com.cynoro.client.core.designsystem.component

import com.cynoro.client.core.model.TodoItemId

/** The default open todo item: none. */
private object LocalOpenTodoItemDefault : () -> TodoItemId? {
    override fun invoke(): TodoItemId? = null
}
