package com.cynoro.client.core.data.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the email-verification link handed in by the platform layer and owns the consume
 * path for it.
 */
interface EmailVerification {
    /** The verification link awaiting consumption, if any. */
    val pending: StateFlow<VerificationLink?>

    /** A verification has succeeded (emitted by [close] with a verified outcome). */
    val verified: Flow<Unit>

    /** Stores the raw [token] handed in by the platform deep-link handler. */
    fun open(token: String)

    /** Consumes [token] against the auth endpoint; failures other than cancellation fold to a Result. */
    suspend fun verify(token: String): Result<VerificationOutcome>

    /** Drops the pending link if it's still [token]; emits [verified] when [verified] is true. */
    fun close(token: String, verified: Boolean)
}
