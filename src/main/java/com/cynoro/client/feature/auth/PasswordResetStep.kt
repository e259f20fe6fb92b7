package com.cynoro.client.feature.auth

/**
 * The steps of the password-reset flow.
 */
enum class PasswordResetStep {
    /**
     * EMAIL is the step a new PasswordResetUiState starts on.
     */
    EMAIL,
    CODE,
    DONE,
}
