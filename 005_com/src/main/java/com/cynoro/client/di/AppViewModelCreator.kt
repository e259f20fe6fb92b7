package com.cynoro.client.di

import androidx.lifecycle.ViewModel
import com.cynoro.client.AppViewModel
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.update.AppUpdates
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Koin view-model definition that builds [AppViewModel] from the scope's dependencies. */
class AppViewModelCreator : (Scope, ParametersHolder) -> ViewModel {

    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ViewModel {
        // A null qualifier and null parameters pick the default binding; Koin throws when none is
        // registered.
        val sessionManager = scope.get<SessionManager>(SessionManager::class, null, null)
        return AppViewModel(sessionManager, scope.get<AppUpdates>(AppUpdates::class, null, null))
    }
}
