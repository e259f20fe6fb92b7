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

/**
 * Extracts the raw verification token from a link whose path after the host is `auth/verify`,
 * like `https://app.example/auth/verify?token=XYZ`, or null for any other URI.
 */
fun verificationTokenFrom(link: String?): String? {
    if (link == null) return null
    // Takes the path between host and query or fragment. A link without "://" yields an empty
    // path, so null.
    val path = link.substringAfter("://", "").substringAfter('/', "").substringBefore('?').substringBefore('#')
    if (path.trimEnd('/') != VERIFY_PATH) return null
    val query = link.substringAfter('?', "").substringBefore('#')
    // The first parameter starting with "token=" wins. An empty value returns null.
    return query.split('&').firstOrNull { it.startsWith(TOKEN_PARAM) }?.removePrefix(TOKEN_PARAM)?.takeIf { it.isNotEmpty() }
}

private const val VERIFY_PATH = "auth/verify"
private const val TOKEN_PARAM = "token="
