package com.cynoro.client.core.network.auth

import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.error.ApiError
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the session tokens in memory, persists them through [TokenStorage] and renews them via
 * [AuthNetworkDataSource].
 *
 * **Single-flight.** A [Mutex] guarantees that no two refresh calls run concurrently:
 *  - [tokensForRequest] for an expiring token and [refreshAfterUnauthorized] for a 401 both try to
 *    acquire the mutex. Once one caller enters and refreshes, the other (still waiting) calls
 *    **re-check the current token** — if it is no longer the one that needs renewing, a fresh token
 *    is already available and no second refresh happens.
 * So the backend receives at most one refresh request per cycle.
 */
class TokenManager(
    private val storage: TokenStorage,
    private val authDataSource: AuthNetworkDataSource,
    private val clock: Clock = Clock.System,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<TokenState>(TokenState.Unknown)

    /** Reactive authentication state; starts as [TokenState.Unknown] until [initialize] runs. */
    val state: StateFlow<TokenState> = _state.asStateFlow()

    /**
     * Loads stored tokens into memory on first call (subsequent calls are no-ops). Idempotent and
     * safe to call from any coroutine.
     */
    suspend fun initialize() {
        // Fast path skips the lock once loaded; the check is repeated inside because another
        // caller may have finished loading while this one waited.
        if (_state.value != TokenState.Unknown) return
        mutex.withLock {
            if (_state.value != TokenState.Unknown) return
            val stored = storage.loadTokens()
            _state.value = if (stored != null) TokenState.Present(stored) else TokenState.Absent
        }
    }

    /** Persists [tokens] and marks the session authenticated. */
    suspend fun store(tokens: AuthTokens) {
        mutex.withLock {
            // Done under the lock so a refresh cannot overwrite these tokens halfway through.
            storage.saveTokens(tokens)
            _state.value = TokenState.Present(tokens)
        }
    }

    /** Erases the session from storage and marks it absent. */
    suspend fun clear() {
        mutex.withLock {
            storage.clearTokens()
            _state.value = TokenState.Absent
        }
    }

    /**
     * Returns tokens safe to authorize the next request, refreshing the access token first when it
     * is already expired or within [CLOCK_SKEW_BUFFER] of expiry. Returns null when no session
     * exists; if a refresh fails, the tokens held before the attempt are returned.
     */
    suspend fun tokensForRequest(): AuthTokens? {
        initialize()
        val current = currentTokens() ?: return null
        if (!isExpiring(current)) return current
        return mutex.withLock {
            // Re-read under the lock: a concurrent caller may already have refreshed or cleared
            // the session while this one waited.
            val fresh = currentTokens() ?: return@withLock null
            // If the refresh fails, the pre-refresh tokens are still returned so the request
            // proceeds and the server decides.
            if (!isExpiring(fresh)) fresh else refreshLocked(fresh) ?: fresh
        }
    }

    /**
     * Single-flight recovery from a 401. Only refreshes when the current access token still matches
     * the one that was rejected, so a caller that arrives after another request already refreshed
     * does not trigger a second refresh. Returns the fresh tokens, or null if it could not recover.
     */
    suspend fun refreshAfterUnauthorized(rejectedAccessToken: String?): AuthTokens? =
        mutex.withLock {
            val current = currentTokens() ?: return@withLock null
            // A different access token means another caller already refreshed, so the current one
            // is returned without a second exchange.
            if (current.accessToken != rejectedAccessToken) return@withLock current
            refreshLocked(current)
        }

    /**
     * Runs the refresh exchange and persists the outcome. Must only be called while holding
     * [mutex]. A 401 from the refresh call clears storage and signals `Absent`; any other failure
     * leaves the current tokens intact but reports null.
     */
    private suspend fun refreshLocked(stale: AuthTokens): AuthTokens? = try {
        val refreshed = authDataSource.refresh(stale.refreshToken)
        storage.saveTokens(refreshed)
        // State is published only after the save returns, so a throwing save leaves the old state.
        _state.value = TokenState.Present(refreshed)
        refreshed
    } catch (e: ApiError.Http) {
        // Only a 401 from the refresh call ends the session; other HTTP statuses keep the stored
        // tokens.
        if (e.status == HTTP_UNAUTHORIZED) {
            storage.clearTokens()
            _state.value = TokenState.Absent
        }
        null
    } catch (e: ApiError) {
        null
    }

    private fun currentTokens(): AuthTokens? = (_state.value as? TokenState.Present)?.tokens

    /**
     * A token is treated as expiring once now is at or past `exp - CLOCK_SKEW_BUFFER`. A token whose
     * expiry cannot be read is treated as not expiring.
     */
    private fun isExpiring(tokens: AuthTokens): Boolean {
        val expiry = JwtUtil.expiresAt(tokens.accessToken) ?: return false
        // With expiry 12:00:00 and a 30 s buffer, the token counts as expiring from 11:59:30 on.
        return expiry <= clock.now() + CLOCK_SKEW_BUFFER
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401

        /** Margin before the nominal expiry at which a token is already renewed. */
        val CLOCK_SKEW_BUFFER: Duration = 30.seconds
    }
}
