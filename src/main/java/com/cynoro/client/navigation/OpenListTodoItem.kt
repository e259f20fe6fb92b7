package com.cynoro.client.navigation

import androidx.navigation.NavHostController
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/** Opens a todo item from the Lists pane. */
internal class OpenListTodoItem(
    private val navController: NavHostController,
    private val panels: DesktopPanels,
) : (ListId, TodoItemId) -> Unit {
    /**
     * Same helper call as the Home variant, but with panels.lists.
     */
    override fun invoke(id: ListId, todoItemId: TodoItemId) =
        navController.openTodoItem(panels.lists, id, todoItemId)
}
