package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the delete-account dialog: password capture, the confirm gate, and
 * the call that deletes the account. On success it logs the user out; on
 * failure the dialog stays open with an error message.
 */
class DeleteAccountViewModel(
    private val profiles: ProfileRepository,
    private val sessionManager: SessionManager,
) : ViewModel() {

    private val state = MutableStateFlow(DeleteAccountUiState())
    val uiState: StateFlow<DeleteAccountUiState> = state.asStateFlow()

    fun onDeleteAccountClick() {
        // Opening starts from a fresh state, dropping any earlier password or error.
        state.update { DeleteAccountUiState(confirming = true) }
    }

    fun onDismiss() {
        // The dialog can't be dismissed while a deletion is in flight.
        state.update { if (it.isDeleting) it else DeleteAccountUiState() }
    }

    fun onPasswordChange(password: String) {
        state.update { it.copy(password = password) }
    }

    fun onConfirm() {
        // The password is read from this snapshot before launching, so edits made while the
        // request is in flight don't change what gets sent.
        val current = state.value
        if (!current.canDelete) return
        // Any earlier error is cleared so a retry doesn't show a stale message.
        state.update { it.copy(isDeleting = true, errorMessage = null) }
        viewModelScope.launch {
            profiles.deleteAccount(current.password)
                .onSuccess {
                    // The account no longer exists, so end the session.
                    sessionManager.logout()
                }
                .onFailure { error ->
                    state.update {
                        // Clearing isDeleting lets the dialog be dismissed or confirmed again
                        // after a failure.
                        it.copy(
                            isDeleting = false,
                            errorMessage = deletionMessage(error),
                        )
                    }
                }
        }
    }

    /**
     * Maps known rejection codes to specific messages; anything else gets the
     * generic failure message.
     */
    private fun deletionMessage(error: Throwable): String {
        // Errors that aren't DataError.Rejected give a null code, so they fall to the generic
        // message.
        val rejected = error as? DataError.Rejected
        return when (rejected?.code) {
            "INVALID_CREDENTIALS" -> "That password isn't right."
            "BILLING_UNAVAILABLE" -> "Your Premium subscription couldn't be cancelled right now, so nothing was deleted. Try again later."
            else -> error.failureMessage("Couldn't delete your account")
        }
    }
}
