/*
 * Registers the list-detail destination in a Compose navigation graph and supplies the Koin
 * definitions for its view models. The destination decodes its typed route and asks Koin for a
 * ListDetailViewModel built from that same route object. It also wraps the outward callbacks so
 * each one carries the route's list id. The module turns route objects, passed in as parameters,
 * into view models whose repositories are resolved from Koin.
 */
package com.cynoro.client.feature.listdetail

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.listdetail.members.MembersRoute
import com.cynoro.client.feature.listdetail.members.MembersViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

fun NavGraphBuilder.listDetailScreen(
    onBack: () -> Unit,
    onAddTodoItem: (ListId) -> Unit,
    onOpenTodoItem: (ListId, TodoItemId) -> Unit,
    onOpenArchivedTodoItem: (ListId, TodoItemId) -> Unit,
    onOpenMembers: (ListId) -> Unit,
    onClosed: (ListDetailClosed) -> Unit,
) {
    composable<ListDetailRoute> { navBackStackEntry ->
        val route = navBackStackEntry.toRoute<ListDetailRoute>()
        // The raw id is wrapped once here, so every callback below reports the same ListId.
        val listId = ListId(route.listId)
        // The route passed here is the parameter that the listDetailFeatureModule definition
        // destructures, so both sides must agree on ListDetailRoute.
        val viewModel: ListDetailViewModel = koinViewModel { parametersOf(route) }
        // onBack and onClosed pass through unchanged, while the other callbacks close over listId,
        // so the screen only has to supply item ids.
        ListDetailScreen(
            viewModel = viewModel,
            onBack = onBack,
            onAddTodoItem = { onAddTodoItem(listId) },
            onOpenTodoItem = { todoItemId -> onOpenTodoItem(listId, todoItemId) },
            onOpenArchivedTodoItem = { todoItemId -> onOpenArchivedTodoItem(listId, todoItemId) },
            onOpenMembers = { onOpenMembers(listId) },
            onClosed = onClosed,
        )
    }
}

val listDetailFeatureModule: Module = module {
    viewModel { (route: ListDetailRoute) ->
        ListDetailViewModel(
            listId = ListId(route.listId),
            todoItemRepository = get<TodoItemRepository>(),
            archiveRepository = get<ArchiveRepository>(),
            listRepository = get<ListRepository>(),
        )
    }
    // Callers must pass a MembersRoute through parametersOf, just as the list-detail screen passes
    // its route to the definition above.
    viewModel { (route: MembersRoute) ->
        MembersViewModel(
            listId = ListId(route.listId),
            membershipRepository = get<MembershipRepository>(),
            listRepository = get<ListRepository>(),
        )
    }
}
