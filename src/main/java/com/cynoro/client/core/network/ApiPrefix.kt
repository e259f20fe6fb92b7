package com.cynoro.client.core.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin

internal const val API_PREFIX = "/api/v1"

internal const val VERIFY_PAGE_PATH = "/auth/verify"

/**
 * Pins every feature API path under `/api/v1` while leaving the unversioned login verify
 * endpoint (`/auth/verify`) alone.
 *
 * Callers keep declaring versionless paths; this plugin prepends `/api/v1` once per request at
 * the central client. Paths that already start with `/api/v1/` are left untouched.
 */
internal val ApiPrefixPlugin: ClientPlugin<Unit> = createClientPlugin("ApiPrefix") {
    onRequest { request, _ ->
        val segments = request.url.encodedPathSegments.dropWhile { it.isEmpty() }
        val path = "/" + segments.joinToString("/")
        // Only an exact match of "/auth/verify" skips the prefix; "/auth/verify/x" still gets one.
        if (path == "/auth/verify" || path.startsWith("/api/v1/")) return@onRequest
        // The leading "" keeps the path absolute: "/items" becomes "/api/v1/items".
        request.url.encodedPathSegments = listOf("", "api", "v1") + segments
    }
}
