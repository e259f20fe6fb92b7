package com.cynoro.client.di

import com.cynoro.client.AppViewModel
import com.cynoro.client.core.data.di.dataModule
import com.cynoro.client.feature.auth.authFeatureModule
import com.cynoro.client.feature.home.homeFeatureModule
import com.cynoro.client.feature.listdetail.listDetailFeatureModule
import com.cynoro.client.feature.lists.listsFeatureModule
import com.cynoro.client.feature.settings.settingsFeatureModule
import com.cynoro.client.feature.todoitem.todoItemFeatureModule
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Shared, platform-agnostic Koin graph, started with [initKoin].
 *
 * [apiBaseUrl] is the REST host passed to the data module. [platform] adds platform-specific
 * bindings after the shared modules are loaded.
 */
fun initKoin(
    apiBaseUrl: String,
    platform: KoinApplication.() -> Unit = {},
): KoinApplication = startKoin {
    // startKoin starts the global context, so initKoin is meant to run once per process.
    modules(appModules(apiBaseUrl))
    // Runs after the shared modules are loaded, so its bindings are added on top of them.
    platform()
}

/**
 * Builds the module list without starting Koin; dataModule is created anew from apiBaseUrl on each
 * call, and the last module binds AppViewModel to its two dependencies from the graph.
 */
fun appModules(apiBaseUrl: String): List<Module> = listOf(
    dataModule(apiBaseUrl),
    authFeatureModule,
    homeFeatureModule,
    listsFeatureModule,
    listDetailFeatureModule,
    todoItemFeatureModule,
    settingsFeatureModule,
    module { viewModel { AppViewModel(get(), get()) } },
)
