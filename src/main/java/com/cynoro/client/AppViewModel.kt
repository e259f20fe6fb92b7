package com.cynoro.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.update.AppUpdateState
import com.cynoro.client.core.data.update.AppUpdates
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * App-wide ViewModel: exposes the live session state and starts an update check on creation.
 */
class AppViewModel(
    sessionManager: SessionManager,
    private val appUpdates: AppUpdates,
) : ViewModel() {
    /** Live session state, seeded with the manager's current value. */
    val session: StateFlow<SessionState> = sessionManager.state
        .stateIn(viewModelScope, SharingStarted.Eagerly, sessionManager.state.value)

    /**
     * Unlike session, this is passed through as is rather than restated with stateIn.
     */
    val update: StateFlow<AppUpdateState> = appUpdates.state

    init {
        checkForUpdate()
    }

    /** Runs an update check in the view model scope. */
    fun checkForUpdate() {
        // Each call starts a new check even if one is running. All of them are cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch { appUpdates.check() }
    }
}
