package com.cynoro.client.feature.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.TestClient
import com.cynoro.client.core.data.TestServer
import com.cynoro.client.feature.listdetail.listDetailFeatureModule
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.ParametersDefinition

/** The feature modules of the Lists, list detail and Members screens, as KoinInit loads them. */
val listScreenModules = listOf(listsFeatureModule, listDetailFeatureModule)

/**
 * The view models of one client's screens, as Koin creates them. Each one's state is kept
 * subscribed for as long as it lives, as a shown screen does; [close] clears them all, as the
 * navigation does when a screen goes.
 */
class Screens(val client: TestClient) : AutoCloseable {
    val store = ViewModelStore()

    inline fun <reified VM : ViewModel> open(
        noinline state: (VM) -> StateFlow<*>,
        noinline parameters: ParametersDefinition? = null,
    ): VM {
        val viewModel = client.koin.get<VM>(parameters = parameters)
        store.put("${VM::class.qualifiedName}-${store.keys().size}", viewModel)
        viewModel.viewModelScope.launch { state(viewModel).collect {} }
        return viewModel
    }

    override fun close() = store.clear()
}

/** Runs [block] with this client's [Screens], cleared afterwards. Its result is dropped (Any?, so a last `eventually` keeps its own type). */
suspend fun TestClient.screens(block: suspend Screens.() -> Any?) {
    Screens(this).use { it.block() }
}

/** A server with two signed-up clients with the list screens, ann@example.com and bob@example.com. */
fun withTwoListUsers(block: suspend (ann: TestClient, bob: TestClient) -> Unit) {
    TestServer().use { server ->
        TestClient(server, listScreenModules).use { ann ->
            TestClient(server, listScreenModules).use { bob ->
                runBlocking {
                    ann.signUp("ann@example.com")
                    bob.signUp("bob@example.com")
                    block(ann, bob)
                }
            }
        }
    }
}
