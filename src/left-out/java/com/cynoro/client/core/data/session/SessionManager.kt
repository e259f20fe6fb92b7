/*
 * Observers read the session state flow, while suspending login and register report success or
 * failure through Result.
 */
package com.cynoro.client.core.data.session

import kotlinx.coroutines.flow.StateFlow

interface SessionManager {
    val state: StateFlow<SessionState>
    suspend fun login(email: String, password: String): Result<Unit>
    suspend fun register(email: String, password: String, displayName: String): Result<Unit>
    suspend fun logout()
}
