/*
 * Exposes a session API built on a token store, auth network calls and the local database. The
 * session state is computed from the stored tokens: each TokenState becomes a SessionState, and
 * tokens whose access token has no subject count as logged out. Login and password reset fetch
 * tokens over the network, clear the database when needed, and then store the tokens, which
 * updates the state. A collector started at construction clears the database whenever a logged-in
 * session becomes logged out.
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class DefaultSessionManager(
    private val tokenManager: TokenManager,
    private val authDataSource: AuthNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
) : SessionManager {

    /**
     * Eager sharing starts collecting in applicationScope at once, so state.value stays current
     * even with no subscribers; Loading is shown only until the first token state is mapped.
     */
    override val state: StateFlow<SessionState> = tokenManager.state
        .map { it.toSessionState() }
        .stateIn(applicationScope, SharingStarted.Eagerly, SessionState.Loading)

    init {
        applicationScope.launch {
            // Load the persisted tokens so the state leaves Unknown.
            withContext(ioDispatcher) { tokenManager.initialize() }
        }
        // clearCacheWhenSessionIsRevoked never returns, so this collector lives as long as
        // applicationScope.
        applicationScope.launch { clearCacheWhenSessionIsRevoked() }
    }

    override suspend fun register(
        email: String,
        password: String,
        displayName: String,
    ): Result<Unit> = try {
        authDataSource.register(email, password, displayName)
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrowing before the general catch keeps coroutine cancellation from being turned into
        // a failure Result; every Result-returning method here uses the same pattern.
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun login(email: String, password: String): Result<Unit> = try {
        val tokens = authDataSource.login(email, password)
        // A login result always represents the account being entered now.
        withContext(ioDispatcher) { database.clearAllTables() }
        // Tokens are stored only after the wipe finishes, so the state turns LoggedIn only once
        // the earlier data is gone; if the wipe throws, no tokens are stored.
        tokenManager.store(tokens)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun resendVerificationEmail(
        email: String,
        password: String,
    ): Result<Unit> = try {
        authDataSource.resendVerificationEmail(email, password)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun requestPasswordReset(email: String): Result<Unit> = try {
        authDataSource.requestPasswordReset(email)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String,
    ): Result<Unit> = try {
        val tokens = authDataSource.resetPassword(email, code, newPassword)
        // Preserve cache only when it is known to belong to the account being restored.
        val currentUserId = (state.value as? SessionState.LoggedIn)?.userId
        // If the session is LoggedIn as "a" and the new token's subject is "a", the cache is kept.
        // If it is logged out, the subject is "b", or the token has no subject, the comparison
        // fails and the database is wiped.
        if (currentUserId == null || currentUserId != JwtUtil.subject(tokens.accessToken)?.let(::UserId)) {
            withContext(ioDispatcher) { database.clearAllTables() }
        }
        tokenManager.store(tokens)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun logout() {
        // The refresh token is read before clear(), because clearing sets the state to Absent and
        // the token would then be lost.
        val refreshTokenToRevoke = (tokenManager.state.value as? TokenState.Present)?.tokens?.refreshToken
        // Clear local tokens and cached data before the network revocation.
        withContext(ioDispatcher) {
            tokenManager.clear()
            database.clearAllTables()
        }

        if (refreshTokenToRevoke != null) {
            // Revocation runs in applicationScope, so logout returns without waiting on the
            // network. Errors other than cancellation are converted and then discarded, so logout
            // never reports a failed revocation.
            applicationScope.launch {
                try {
                    authDataSource.logout(refreshTokenToRevoke)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    e.toDataError()
                }
            }
        }
    }

    private suspend fun clearCacheWhenSessionIsRevoked(): Nothing {
        // With this flag the wipe happens only on a LoggedIn to LoggedOut change. The sequence
        // Unknown, Absent at startup clears nothing; Present then Absent clears once.
        var hadSession = false

        tokenManager.state
            .collect { tokenState ->
                when (tokenState.toSessionState()) {
                    is SessionState.Loading -> Unit
                    is SessionState.LoggedOut -> {
                        if (hadSession) {
                            hadSession = false
                            withContext(ioDispatcher) { database.clearAllTables() }
                        }
                    }
                    is SessionState.LoggedIn -> hadSession = true
                }
            }
    }

    private fun TokenState.toSessionState(): SessionState = when (this) {
        TokenState.Unknown -> SessionState.Loading
        TokenState.Absent -> SessionState.LoggedOut
        is TokenState.Present -> {
            // A stored token whose subject cannot be read maps to LoggedOut, not LoggedIn.
            val subject = JwtUtil.subject(tokens.accessToken)
            if (subject != null) SessionState.LoggedIn(UserId(subject)) else SessionState.LoggedOut
        }
    }
}
