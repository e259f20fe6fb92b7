package com.cynoro.client.feature.auth

/** Which form the auth screen shows. */
enum class AuthFormMode {
    /** The form a new AuthUiState starts on. */
    LOGIN,
    REGISTER,
}
