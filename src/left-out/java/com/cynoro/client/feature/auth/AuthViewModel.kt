/*
 * Drives a login and registration form by folding field edits and mode switches into one
 * AuthUiState flow. onSubmit passes a snapshot of that state to SessionManager and replaces the
 * state based on the result. After a successful registration, the email is held as pending
 * verification. When EmailVerification's verified flow emits, the form returns to login with that
 * email filled in.
 */
package com.cynoro.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(
    private val sessionManager: SessionManager,
    verification: EmailVerification,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Collects for the view model's lifetime, and every emission resets the form to login,
     * whatever value it carries.
     */
    init {
        viewModelScope.launch {
            verification.verified.collect {
                onBackToLogin()
            }
        }
    }

    fun onEmailChange(email: String) = _uiState.update { it.copy(email = email) }

    fun onPasswordChange(password: String) = _uiState.update { it.copy(password = password) }

    fun onDisplayNameChange(displayName: String) = _uiState.update { it.copy(displayName = displayName) }

    fun onSwitchMode(mode: AuthFormMode) = _uiState.update { it.copy(mode = mode, error = null) }

    fun onBackToLogin() = _uiState.update {
        AuthUiState(mode = AuthFormMode.LOGIN, email = it.pendingVerificationEmail ?: it.email)
    }

    fun onSubmit() {
        // The snapshot is taken before launching, so edits made during submission don't change the
        // request being sent.
        val form = _uiState.value
        if (!form.canSubmit) return
        _uiState.update { it.copy(isSubmitting = true, error = null) }

        viewModelScope.launch {
            val email = form.email.trim()
            when (form.mode) {
                AuthFormMode.LOGIN ->
                    sessionManager.login(email, form.password)
                        .onSuccess { _uiState.value = AuthUiState(email = email) }
                        .onFailure { showError(it) }

                AuthFormMode.REGISTER ->
                    sessionManager.register(email, form.password, form.displayName.trim())
                        .onSuccess { _uiState.value = AuthUiState(pendingVerificationEmail = email) }
                        .onFailure { showError(it) }
            }
        }
    }

    private fun showError(error: Throwable) {
        _uiState.update { it.copy(isSubmitting = false, error = error.toUserMessage()) }
    }

    /**
     * Translates an auth failure into a user-facing message. Known rejection
     * codes get fixed wording; anything else falls back to a generic message.
     */
    private fun Throwable.toUserMessage(): String =
        when ((this as? DataError.Rejected)?.code) {
            "EMAIL_ALREADY_REGISTERED" -> "An account with this email already exists."
            "INVALID_CREDENTIALS" -> "Incorrect email or password."
            "RATE_LIMIT_EXCEEDED" -> "Too many attempts — please wait a bit and try again."
            "ACCOUNT_NOT_VERIFIED" -> "Please verify your email before logging in."
            // A throwable that isn't DataError.Rejected gets the generic text, and its own message
            // is never shown.
            null -> AuthViewModel.GENERIC_ERROR
            // Unknown rejection codes fall back to the error's own message.
            else -> message ?: AuthViewModel.GENERIC_ERROR
        }

    private companion object {
        const val GENERIC_ERROR =
            "Something went wrong. Please check your connection and try again."
    }
}
