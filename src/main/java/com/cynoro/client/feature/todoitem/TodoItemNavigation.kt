package com.cynoro.client.feature.todoitem

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.todoitem.edit.TodoItemEditScreen
import com.cynoro.client.feature.todoitem.edit.TodoItemEditViewModel
import com.cynoro.client.feature.todoitem.view.TodoItemViewScreen
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel
import com.cynoro.client.feature.todoitem.view.ViewedTodoItem
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Selects the edit view model that starts a new item in a given list. */
val QuickCreateQualifier: StringQualifier = named("quick-create")

/** Registers item view/edit on the nav graph; the route data class is the contract. */
fun NavGraphBuilder.todoItemViewScreen(
    onBack: () -> Unit,
    onEdit: (ListId, TodoItemId) -> Unit,
) {
    // The destination is keyed by the route type, and toRoute rebuilds that object from the
    // entry's arguments.
    composable<TodoItemViewRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<TodoItemViewRoute>()
        // The raw ids are wrapped here so the onEdit lambda captures typed values, while the view
        // model still receives the unwrapped route.
        val listId = ListId(route.listId)
        val todoItemId = TodoItemId(route.todoItemId)
        TodoItemViewScreen(
            viewModel = koinViewModel<TodoItemViewViewModel> {
                parametersOf(route)
            },
            onBack = onBack,
            onEdit = { onEdit(listId, todoItemId) },
        )
    }
}

/**
 * Mirrors the view destination but has no edit callback, and onDone is forwarded unchanged.
 */
fun NavGraphBuilder.todoItemEditScreen(onDone: () -> Unit) {
    composable<TodoItemEditRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<TodoItemEditRoute>()
        TodoItemEditScreen(
            viewModel = koinViewModel<TodoItemEditViewModel> {
                parametersOf(route)
            },
            onDone = onDone,
        )
    }
}

/**
 * Each get() resolves one constructor argument by type from the Koin graph.
 */
val todoItemFeatureModule: Module = module {
    // The archived flag travels from the route into ViewedTodoItem along with both ids.
    viewModel { (route: TodoItemViewRoute) ->
        TodoItemViewViewModel(
            ViewedTodoItem(ListId(route.listId), TodoItemId(route.todoItemId), route.archived),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    viewModel { (route: TodoItemEditRoute) ->
        TodoItemEditViewModel(
            ListId(route.listId),
            TodoItemId(route.todoItemId),
            get<TodoItemRepository>(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
    // No item id: the edit screen creates a new item in the given list.
    viewModel(QuickCreateQualifier) { (listId: ListId) ->
        TodoItemEditViewModel(
            listId,
            null,
            get<TodoItemRepository>(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }
}
