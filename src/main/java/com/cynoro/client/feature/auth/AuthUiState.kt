package com.cynoro.client.feature.auth

/**
 * UI state for [AuthScreen]. Registering needs a display name and a password of at least
 * [PasswordResetUiState.MIN_PASSWORD_LENGTH] characters; logging in needs only an email and a
 * password.
 */
data class AuthUiState(
    val mode: AuthFormMode = AuthFormMode.LOGIN,
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val isSubmitting: Boolean = false,
    val isResending: Boolean = false,
    val errorMessage: String? = null,
    // The outcome of a resend, or the note that the email was verified.
    val infoMessage: String? = null,
    // Set after a registration: the address the verification link went to.
    val pendingVerificationEmail: String? = null,
    // The last login was refused because the account's email is not verified yet.
    val needsVerification: Boolean = false,
) {
    val passwordTooShort: Boolean
        get() = password.length < PasswordResetUiState.MIN_PASSWORD_LENGTH

    /** Whether the form is complete for its mode and no submit is running. */
    val canSubmit: Boolean
        get() = !isSubmitting && email.isNotBlank() && password.isNotBlank() &&
            (mode == AuthFormMode.LOGIN || displayName.isNotBlank() && !passwordTooShort)

    /** Whether the current error can be fixed by sending the verification email again. */
    val canResendVerification: Boolean
        get() = needsVerification
}
