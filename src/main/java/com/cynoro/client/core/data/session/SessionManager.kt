package com.cynoro.client.core.data.session

import kotlinx.coroutines.flow.StateFlow

/**
 * The owner of the auth session.
 */
interface SessionManager {
    /**
     * Current session state.
     */
    val state: StateFlow<SessionState>

    /** Create a new account. */
    suspend fun register(
        email: String,
        password: String,
        displayName: String,
    ): Result<Unit>

    /** Log in. */
    suspend fun login(
        email: String,
        password: String,
    ): Result<Unit>

    /**
     * Resend the verification email for [email].
     */
    suspend fun resendVerificationEmail(
        email: String,
        password: String,
    ): Result<Unit>

    /** Request a password reset for [email]. */
    suspend fun requestPasswordReset(email: String): Result<Unit>

    /** Complete a password reset with the emailed [code]. */
    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
    ): Result<Unit>

    /**
     * Log out.
     */
    suspend fun logout()
}
