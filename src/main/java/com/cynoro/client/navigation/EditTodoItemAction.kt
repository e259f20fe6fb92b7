package com.cynoro.client.navigation

import androidx.navigation.NavHostController
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.todoitem.TodoItemEditRoute

/** Navigates to the todo item edit form. */
internal class EditTodoItemAction(private val navController: NavHostController) :
    (ListId, TodoItemId) -> Unit {
        override fun invoke(listId: ListId, todoItemId: TodoItemId) {
            // The route takes the raw values unwrapped from both ids.
            navController.navigate(TodoItemEditRoute(listId.value, todoItemId.value))
        }
    }
