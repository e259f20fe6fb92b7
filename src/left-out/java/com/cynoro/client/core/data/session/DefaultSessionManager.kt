/*
 * Maps the token manager's state into a session state flow and runs registration, login and logout
 * through the auth network source. Login and logout wipe all local tables on the IO dispatcher,
 * and a background collector does the same when a present session turns absent. Failures come back
 * as Result values mapped through toDataError, while cancellation is rethrown. The init block
 * starts token loading and the watcher on the application scope, so the state reads Loading until
 * the token manager first reports.
 */
package com.cynoro.client.core.data.session

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.clearAllTables
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.auth.JwtUtil
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.auth.TokenState
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DefaultSessionManager(
    private val tokenManager: TokenManager,
    private val authDataSource: AuthNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
) : SessionManager {

    /**
     * Eagerly shared so the value is kept current even with no collectors; Loading is only the
     * seed until the first mapped token state arrives.
     */
    override val state: StateFlow<SessionState> = tokenManager.state
        .map { it.toSessionState() }
        .stateIn(applicationScope, SharingStarted.Eagerly, SessionState.Loading)

    init {
        applicationScope.launch {
            withContext(ioDispatcher) {
                tokenManager.initialize()
            }
        }
        applicationScope.launch {
            clearCacheWhenSessionIsRevoked()
        }
    }

    override suspend fun register(
        email: String,
        password: String,
        displayName: String,
    ): Result<Unit> =
        try {
            authDataSource.register(email, password, displayName)
            Result.success(Unit)
        } catch (throwable: Exception) {
            // Catching Exception would otherwise turn coroutine cancellation into an ordinary
            // failure result.
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable.toDataError())
        }

    override suspend fun login(
        email: String,
        password: String,
    ): Result<Unit> =
        try {
            // If the network login throws, nothing below runs, so the current tables and tokens
            // stay as they were.
            val tokens = authDataSource.login(email, password)
            // Tables are cleared before the new tokens are stored, so data from a previous account
            // is already gone when the state becomes Present.
            withContext(ioDispatcher) {
                database.clearAllTables()
            }
            tokenManager.store(tokens)
            Result.success(Unit)
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable.toDataError())
        }

    override suspend fun logout() {
        // The refresh token is captured before clear() runs, so the server can still be asked to
        // revoke it afterwards.
        val refreshToken = (tokenManager.state.value as? TokenState.Present)?.tokens?.refreshToken
        withContext(ioDispatcher) {
            tokenManager.clear()
            database.clearAllTables()
        }
        if (refreshToken != null) {
            // Server-side revocation runs in the background; its result is ignored.
            applicationScope.launch {
                try {
                    authDataSource.logout(refreshToken)
                    Result.success(Unit)
                } catch (throwable: Exception) {
                    if (throwable is CancellationException) throw throwable
                    Result.failure(throwable.toDataError())
                }
            }
        }
    }

    // Clears cached data when a previously present session disappears.
    private suspend fun clearCacheWhenSessionIsRevoked() {
        // Only an Absent that follows a Present clears tables: Unknown then Absent at startup
        // clears nothing, while Present then Absent clears once.
        var hadSession = false
        tokenManager.state.collect { tokenState ->
            when (tokenState) {
                is TokenState.Present -> hadSession = true
                TokenState.Absent -> {
                    if (hadSession) {
                        withContext(ioDispatcher) {
                            database.clearAllTables()
                        }
                    }
                    hadSession = false
                }
                TokenState.Unknown -> Unit
            }
        }
    }

    private fun TokenState.toSessionState(): SessionState =
        when (this) {
            TokenState.Unknown -> SessionState.Loading
            TokenState.Absent -> SessionState.LoggedOut
            is TokenState.Present -> {
                // If no subject can be read from the access token, the session is reported as
                // LoggedOut even though tokens are present.
                val userId = JwtUtil.subject(tokens.accessToken)
                if (userId != null) {
                    SessionState.LoggedIn(UserId(userId))
                } else {
                    SessionState.LoggedOut
                }
            }
        }
}
