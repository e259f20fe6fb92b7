/*
 * Adds the Home destination to a Compose navigation graph and declares a Koin module that
 * constructs HomeViewModel.
 */
package com.cynoro.client.feature.home

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** Registers the Home route into the nav graph. */
fun NavGraphBuilder.homeScreen(
    onOpenTodoItem: (ListId, TodoItemId) -> Unit,
    container: @Composable (@Composable () -> Unit) -> Unit = { it() },
) {
    composable<HomeRoute> {
        // The container receives the screen as content, so callers can wrap it in extra UI; the
        // default just invokes it unchanged.
        container { HomeScreen(onOpenTodoItem = onOpenTodoItem) }
    }
}

/** DI module for the feature. */
val homeFeatureModule = module {
    viewModelOf(::HomeViewModel)
}
