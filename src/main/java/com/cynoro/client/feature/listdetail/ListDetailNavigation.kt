/*
 * Builds the list-detail feature: a composable pane that gets a per-list view model from Koin and
 * passes it to the screen, and a Koin module that constructs the list-detail and members view
 * models from injected repositories. The pane binds its listId into every navigation callback, so
 * the screen only reports item ids. The detail view model receives its ListId through
 * parametersOf, and the members view model receives a MembersRoute.
 */
package com.cynoro.client.feature.listdetail

import androidx.compose.runtime.Composable
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.FilterRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.listdetail.members.MembersRoute
import com.cynoro.client.feature.listdetail.members.MembersViewModel
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * newTodoItemRequests and newTodoItemShortcut are forwarded to the screen unchanged, with defaults
 * of 0 and null.
 */
@Composable
fun ListDetailPane(
    listId: ListId,
    createSheet: @Composable (ListId, () -> Unit) -> Unit,
    onOpenTodoItem: (ListId, TodoItemId) -> Unit,
    onOpenArchivedTodoItem: (ListId, TodoItemId) -> Unit,
    onOpenMembers: (ListId) -> Unit,
    onClosed: (ListDetailClosed) -> Unit,
    newTodoItemRequests: Int = 0,
    newTodoItemShortcut: String? = null,
) {
    // Keyed per list so each list gets its own view model instance.
    val viewModel = koinViewModel<ListDetailViewModel>(
        key = "list-${listId.value}",
        parameters = { parametersOf(listId) },
    )
    // Each callback closes over listId, so ListDetailScreen never has to know which list it
    // belongs to; onClosed is passed through as is.
    ListDetailScreen(
        viewModel = viewModel,
        createSheet = { onDismiss -> createSheet(listId, onDismiss) },
        onOpenTodoItem = { todoItemId -> onOpenTodoItem(listId, todoItemId) },
        onOpenArchivedTodoItem = { todoItemId -> onOpenArchivedTodoItem(listId, todoItemId) },
        onOpenMembers = { onOpenMembers(listId) },
        onClosed = onClosed,
        newTodoItemRequests = newTodoItemRequests,
        newTodoItemShortcut = newTodoItemShortcut,
    )
}

/**
 * Koin resolves each get call when a view model is created, so the repositories and SessionManager
 * must already be defined in a loaded module.
 */
val listDetailFeatureModule: Module = module {
    // The destructured ListId is the one supplied by parametersOf in ListDetailPane.
    viewModel { (listId: ListId) ->
        ListDetailViewModel(
            listId = listId,
            todoItemRepository = get<TodoItemRepository>(),
            archiveRepository = get<ArchiveRepository>(),
            listRepository = get<ListRepository>(),
            filterRepository = get<FilterRepository>(),
            sessionManager = get<SessionManager>(),
        )
    }
    // The route's listId is wrapped into a ListId here, so callers pass the route itself as the
    // Koin parameter.
    viewModel { (route: MembersRoute) ->
        MembersViewModel(
            listId = ListId(route.listId),
            membershipRepository = get<MembershipRepository>(),
            listRepository = get<ListRepository>(),
        )
    }
}
