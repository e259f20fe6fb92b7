package com.cynoro.client.feature.auth

/**
 * UI state for [ForgotPasswordScreen]. A reset needs a code of exactly
 * [CODE_LENGTH] characters and a new password of at least
 * [MIN_PASSWORD_LENGTH] characters.
 */
data class PasswordResetUiState(
    val step: PasswordResetStep = PasswordResetStep.EMAIL,
    val email: String = "",
    // Whether the email can no longer be edited.
    val emailLocked: Boolean = false,
    val code: String = "",
    val newPassword: String = "",
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /** Whether a code can be (re)sent for the current email. */
    val canRequestCode: Boolean
        get() = !isSubmitting && email.isNotBlank()

    /** Whether the code + new password are valid enough to submit. */
    val canReset: Boolean
        get() = !isSubmitting && code.length == CODE_LENGTH && newPassword.length >= MIN_PASSWORD_LENGTH

    /**
     * Both limits compare String.length: code "12345" blocks a reset, while "123456" with an
     * 8-character password allows it.
     */
    companion object {
        const val MIN_PASSWORD_LENGTH = 8
        const val CODE_LENGTH = 6
    }
}
