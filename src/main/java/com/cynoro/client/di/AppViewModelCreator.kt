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
        // The default bindings; Koin throws when one is not registered.
        return AppViewModel(scope.get<SessionManager>(), scope.get<AppUpdates>())
    }
}
