package com.cynoro.client.core.data.legal

/// Derives shareable links to the server's public pages.
class PublicLinks(private val baseUrl: String) {
    /**
     * Trailing slashes on the base are dropped so exactly one '/' precedes "s/".
     */
    fun url(token: String): String = baseUrl.trimEnd('/') + "/s/" + token
}
