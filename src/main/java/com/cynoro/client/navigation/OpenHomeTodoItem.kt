package com.cynoro.client.navigation

import androidx.navigation.NavHostController
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId

/** Opens a todo item from the Home pane. */
internal class OpenHomeTodoItem(
    private val navController: NavHostController,
    private val panels: DesktopPanels,
) : (ListId, TodoItemId) -> Unit {
    /**
     * Unlike the Lists variants, this passes panels.home.
     */
    override fun invoke(listId: ListId, todoItemId: TodoItemId) =
        navController.openTodoItem(panels.home, listId, todoItemId)
}
