package com.cynoro.client.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.FailureReason
import com.cynoro.client.core.data.error.failureReason
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the auth screen: drives login, registration and verification-email
 * resends through [SessionManager] and turns every failure into one readable message —
 * a structured [com.cynoro.client.core.data.error.DataError.Rejected] with a code, or a
 * connection/server failure.
 *
 * A rejected login whose code is `ACCOUNT_NOT_VERIFIED` switches the screen to the
 * "check your inbox" state (see [AuthUiState.needsVerification]).
 */
class AuthViewModel(
    private val sessionManager: SessionManager,
    verification: EmailVerification,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())

    /** The current screen state. */
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        // Opening the app from an email-verification link lands here.
        viewModelScope.launch {
            verification.verified.collect {
                // Confirmed: return to the login form, pre-filled with the inbox email.
                _uiState.value = AuthUiState(
                    email = _uiState.value.pendingVerificationEmail ?: "",
                    infoMessage = "Email verified — you can log in now.",
                )
            }
        }
    }

    /**
     * The verification flag belongs to the credentials that failed, so editing them hides the
     * prompt.
     */
    fun onEmailChange(email: String) = _uiState.update { it.copy(email = email, needsVerification = false) }

    fun onPasswordChange(password: String) = _uiState.update { it.copy(password = password, needsVerification = false) }

    fun onDisplayNameChange(displayName: String) = _uiState.update { it.copy(displayName = displayName) }

    /**
     * This clears the error but keeps any info message.
     */
    fun onSwitchMode(mode: AuthFormMode) = _uiState.update { it.copy(mode = mode, errorMessage = null) }

    /** Returns from the "check your inbox" state to the (pre-filled) login form. */
    fun onBackToLogin() = _uiState.update {
        // Drop the password but keep the inbox email.
        AuthUiState(mode = AuthFormMode.LOGIN, email = it.pendingVerificationEmail ?: it.email)
    }

    /** Attempts login/registration; a failure rewrites [AuthUiState.errorMessage]. */
    fun onSubmit() {
        // The request uses this snapshot, so edits made while it runs don't change what is sent.
        val form = _uiState.value
        if (!form.canSubmit) return
        // Earlier messages and the verification flag are cleared before the request, so a result
        // is never shown next to a stale one.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null, infoMessage = null, needsVerification = false) }

        viewModelScope.launch {
            // Only the email and display name are trimmed; the password is sent exactly as typed.
            val email = form.email.trim()
            when (form.mode) {
                AuthFormMode.REGISTER -> {
                    val outcome = sessionManager.register(email, form.password, form.displayName.trim())
                    outcome.onSuccess {
                        // A registered account must verify before it can log in. Switch to the
                        // "check your inbox" state but keep the password, so a resend needs no
                        // re-entry. The mode falls back to the default.
                        _uiState.value = AuthUiState(
                            password = form.password,
                            pendingVerificationEmail = email,
                        )
                    }
                    outcome.onFailure { showError(it) }
                }
                AuthFormMode.LOGIN -> {
                    val outcome = sessionManager.login(email, form.password)
                    outcome.onSuccess {
                        // Logged in: reset the form, keeping only the email.
                        _uiState.value = AuthUiState(email = email)
                    }
                    outcome.onFailure { error ->
                        showError(error)
                        // Any other login failure, including a connection failure, clears the flag
                        // again.
                        val unverified = (error as? DataError.Rejected)?.code == "ACCOUNT_NOT_VERIFIED"
                        _uiState.update { it.copy(needsVerification = unverified) }
                    }
                }
            }
        }
    }

    /** Asks for the verification email again; the outcome lands in [AuthUiState.infoMessage]. */
    fun onResendVerification() {
        val form = _uiState.value
        // Ignoring taps while a resend runs keeps overlapping requests from being sent.
        if (form.isResending) return
        _uiState.update { it.copy(isResending = true, infoMessage = null) }

        viewModelScope.launch {
            // Resend to the email awaiting verification; fall back to the form email if absent.
            val target = (form.pendingVerificationEmail ?: form.email).trim()
            // The form password goes along with the target email, which is why a registration
            // keeps it in the state.
            val outcome = sessionManager.resendVerificationEmail(target, form.password)
            // Only a rate limit gets its own wording; any other failure gets the generic message.
            val message = if (outcome.isSuccess) RESENT else toResendMessage(outcome.exceptionOrNull()!!)
            // The flag is reset on both outcomes, so the resend button never stays locked.
            _uiState.update { it.copy(isResending = false, infoMessage = message) }
        }
    }

    /**
     * RATE_LIMIT_EXCEEDED gets softer wording here than in toUserMessage, because a resend was
     * just made.
     */
    private fun toResendMessage(error: Throwable): String =
        if ((error as? DataError.Rejected)?.code == "RATE_LIMIT_EXCEEDED") {
            "An email was just sent. Please wait a moment before asking for another."
        } else {
            genericError(error)
        }

    /**
     * Only failures reset isSubmitting here; success paths replace the whole state with a new
     * AuthUiState.
     */
    private fun showError(error: Throwable) =
        _uiState.update { it.copy(isSubmitting = false, errorMessage = toUserMessage(error)) }

    /**
     * A Rejected with an unlisted code and status 422 shows its own message; the same error with
     * status 503, or with no message, gets the generic text.
     */
    private fun toUserMessage(error: Throwable): String = when (error) {
        // Check the machine code first. Any other structured rejection shows the server's own
        // readable message, but only for a client (4xx) status: a server error's text never
        // reaches the user and falls through to the generic message instead.
        is DataError.Rejected -> when (error.code) {
            "EMAIL_ALREADY_REGISTERED" -> "An account with this email already exists."
            "INVALID_CREDENTIALS" -> "Incorrect email or password."
            "RATE_LIMIT_EXCEEDED" -> "Too many attempts — please wait a bit and try again."
            "ACCOUNT_NOT_VERIFIED" -> "Please verify your email before logging in."
            else -> error.message?.takeIf { error.httpStatus in CLIENT_ERRORS } ?: genericError(error)
        }
        // Connection or server failures: tell the user which of the two went wrong.
        else -> genericError(error)
    }

    /** A neutral message for connection and server failures. */
    private fun genericError(error: Throwable): String = when (error.failureReason()) {
        // This when is an expression, so a new FailureReason won't compile until it gets a message
        // here.
        FailureReason.CONNECTION -> "Couldn't reach the server — check your connection and try again."
        FailureReason.SERVER -> "Something went wrong on our side. Try again later."
    }

    private companion object {
        /** Confirmation shown after a successful resend. */
        const val RESENT =
            "Sent. If it isn't in your inbox in a few minutes, look in your spam folder."

        /** Client-rejection statuses (4xx) — the only ones whose readable message is safe to show. */
        val CLIENT_ERRORS = 400..499
    }
}
