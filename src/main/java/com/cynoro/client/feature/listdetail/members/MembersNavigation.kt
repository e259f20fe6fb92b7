/*
 * Registers the members destination: the typed route is decoded from the back stack entry and
 * handed to Koin as the view model's parameter.
 */
package com.cynoro.client.feature.listdetail.members

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

fun NavGraphBuilder.membersScreen(onBack: () -> Unit, onListGone: () -> Unit) {
    composable<MembersRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<MembersRoute>()
        // Parameters are rebuilt only when the route changes.
        val parameters = remember(route) { { parametersOf(route) } }
        // The view model is owned by this back stack entry, so it outlives recompositions.
        val viewModel = koinViewModel<MembersViewModel>(parameters = parameters)
        MembersScreen(viewModel = viewModel, onBack = onBack, onListGone = onListGone)
    }
}
