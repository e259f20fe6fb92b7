package com.cynoro.client.feature.lists

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.model.ListId
import org.koin.androidx.compose.koinViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val listsFeatureModule = module {
    viewModel { ListsViewModel(get<ListRepository>(), get<InvitationRepository>()) }
}

// SavedStateHandle flag on the Lists entry; when it is set, the Lists screen
// reports the gone list and clears the flag again.
const val LIST_GONE_NOTICE = "listGoneNotice"

fun NavGraphBuilder.listsScreen(onOpenList: (ListId) -> Unit) {
    composable<ListsRoute> { entry
        ->
        val viewModel = koinViewModel<ListsViewModel>()
        // A missing flag reads as false, so nothing is reported until another destination sets it
        // to true.
        val listGone by entry.savedStateHandle.getStateFlow(LIST_GONE_NOTICE, false)
            .collectAsStateWithLifecycle()
        // Keyed on the flag's value; the flag is cleared only after the
        // view model has been told that the list is gone.
        LaunchedEffect(listGone) {
            if (listGone) {
                viewModel.onListGone()
                // Resetting the flag restarts the effect with false, which does nothing, so a set
                // flag is reported a single time.
                entry.savedStateHandle[LIST_GONE_NOTICE] = false
            }
        }
        ListsScreen(onOpenList, viewModel)
    }
}
