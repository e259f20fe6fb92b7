package com.cynoro.client.core.data.widget

import com.cynoro.client.core.model.TodoItem

/** One task line in the widget list. [listEmoji] is the icon of the task's list, if any. */
data class HomeWidgetRow(
    val item: TodoItem,
    val listEmoji: String?,
    /** True while the task is among the undoable completions. */
    val inUndoWindow: Boolean,
)
