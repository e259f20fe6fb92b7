/*
 * Suspending contract to save, load and clear session tokens; loading may yield null.
 */
package com.cynoro.client.core.network.auth

/** Penyimpanan token sesi. */
interface TokenStorage {
    suspend fun saveTokens(tokens: AuthTokens)
    suspend fun loadTokens(): AuthTokens?
    suspend fun clearTokens()
}
