package com.cynoro.client.navigation

import androidx.navigation.NavHostController
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/** Opens a todo item **in place** from the Lists pane. */
internal class OpenListTodoItemInPlace(
    private val navController: NavHostController,
    private val panels: DesktopPanels,
) : (ListId, TodoItemId) -> Unit {
    /**
     * Differs from OpenListTodoItem only by passing inPlace = true to openTodoItem.
     */
    override fun invoke(id: ListId, todoItemId: TodoItemId) =
        navController.openTodoItem(panels.lists, id, todoItemId, inPlace = true)
}
