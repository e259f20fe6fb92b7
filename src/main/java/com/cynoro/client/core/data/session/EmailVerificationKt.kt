@file:JvmName("EmailVerificationKt")

package com.cynoro.client.core.data.session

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
