/*
 * Models session tokens as not yet known, absent, or present with their values.
 */
package com.cynoro.client.core.network.auth

/** Keadaan token sesi. */
sealed interface TokenState {
    data object Unknown : TokenState

    data object Absent : TokenState

    data class Present(
        val tokens: AuthTokens,
    ) : TokenState
}
