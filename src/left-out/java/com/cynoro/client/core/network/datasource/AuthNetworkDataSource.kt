/*
 * Suspending network calls for registering, signing in, renewing tokens, signing out and verifying
 * email.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.auth.AuthTokens

interface AuthNetworkDataSource {
    suspend fun register(email: String, password: String, displayName: String): String
    suspend fun login(email: String, password: String): AuthTokens
    /**
     * Exchanges a refresh token for a fresh AuthTokens value.
     */
    suspend fun refresh(refreshToken: String): AuthTokens
    suspend fun logout(refreshToken: String)
    suspend fun verifyEmail(token: String): Boolean
}
