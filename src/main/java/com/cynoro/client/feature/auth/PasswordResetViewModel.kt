/*
 * Runs a two-step password reset: the user asks for a code sent to an email, then submits that
 * code with a new password and lands on a DONE step. Every edit and server result goes through one
 * MutableStateFlow, exposed read-only as uiState. The submit methods take a snapshot of the state,
 * set isSubmitting, and call SessionManager in viewModelScope. A failure clears isSubmitting and
 * sets errorMessage. onStart replaces the whole state, so calling it again discards progress.
 */
package com.cynoro.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the forgot-password flow: request a code for an email, then set a new password with it.
 */
class PasswordResetViewModel(
    private val sessionManager: SessionManager,
    profiles: ProfileRepository,
) : ViewModel() {

    private val state = MutableStateFlow(PasswordResetUiState())
    val uiState: StateFlow<PasswordResetUiState> = state.asStateFlow()

    /** The signed-in account's email, or null when signed out. */
    val signedInEmail: StateFlow<String?> = profiles.observeProfile()
        .map { it?.email }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Starts the flow with [email] prefilled. When [locked] is true, later email edits are ignored.
     */
    fun onStart(email: String, locked: Boolean = false) {
        state.value = PasswordResetUiState(email = email, emailLocked = locked)
    }

    fun onEmailChange(email: String) {
        // While the email is locked the state is returned as is, so any existing error message
        // also stays.
        state.update { if (it.emailLocked) it else it.copy(email = email, errorMessage = null) }
    }

    fun onCodeChange(code: String) {
        // Non-digits are dropped before trimming to CODE_LENGTH, so "12-34" becomes "1234".
        state.update { it.copy(code = code.filter(Char::isDigit).take(PasswordResetUiState.CODE_LENGTH), errorMessage = null) }
    }

    fun onNewPasswordChange(password: String) {
        state.update { it.copy(newPassword = password, errorMessage = null) }
    }

    /** Go back to the email step from the code step, preserving the address. */
    fun onChangeEmail() {
        state.update { it.copy(step = PasswordResetStep.EMAIL, code = "", errorMessage = null) }
    }

    fun onRequestCode() {
        // The snapshot is read before launching, so the request uses the email as it was at the
        // tap even if it is edited while the call runs.
        val current = state.value
        // When canRequestCode is false this returns without a request or an error message.
        if (!current.canRequestCode) return
        state.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            sessionManager.requestPasswordReset(current.email.trim())
                .onSuccess {
                    // Clearing the code means a code from an earlier request is never carried into
                    // the new code step.
                    state.update { s -> s.copy(isSubmitting = false, step = PasswordResetStep.CODE, code = "") }
                }
                .onFailure { cause -> showError(cause, "Couldn't send a code") }
        }
    }

    fun onReset() {
        val current = state.value
        // Like onRequestCode, this does nothing when the snapshot fails canReset.
        if (!current.canReset) return
        state.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            sessionManager.resetPassword(current.email.trim(), current.code, current.newPassword)
                .onSuccess { state.update { s -> PasswordResetUiState(step = PasswordResetStep.DONE, email = s.email) } }
                .onFailure { cause -> showError(cause, "Couldn't set the new password") }
        }
    }

    private fun showError(cause: Throwable, fallback: String) {
        state.update { it.copy(isSubmitting = false, errorMessage = cause.toUserMessage(fallback)) }
    }

    /** Uses the server's own message for a permanent rejection, otherwise the generic failure text. */
    private fun Throwable.toUserMessage(fallback: String): String {
        val server = this as? DataError.Rejected
        // The server's text is shown only for a permanent rejection with a non-blank message. Any
        // other failure gets failureMessage with the fallback.
        return if (server != null && server.isPermanent && !server.message.isNullOrBlank()) {
            server.message!!
        } else {
            this.failureMessage(fallback)
        }
    }
}
