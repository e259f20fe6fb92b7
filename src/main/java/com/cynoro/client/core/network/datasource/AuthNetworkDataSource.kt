/*
 * Declares the suspending network calls for sign-up, login, token refresh, logout, email
 * verification and password reset; login, refresh and resetPassword each return AuthTokens, and
 * logout takes the refresh token.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.auth.AuthTokens

interface AuthNetworkDataSource {
    suspend fun register(email: String, password: String, displayName: String): String
    suspend fun login(email: String, password: String): AuthTokens
    suspend fun refresh(refreshToken: String): AuthTokens
    suspend fun logout(refreshToken: String)

    suspend fun resendVerificationEmail(email: String, password: String)

    suspend fun requestPasswordReset(email: String)

    suspend fun resetPassword(email: String, code: String, newPassword: String): AuthTokens

    suspend fun verifyEmail(token: String): Boolean
}
