package com.cynoro.client.core.network

import com.cynoro.client.core.network.auth.TokenManager

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * The framework [Json] configuration. Tolerant of unknown wire fields so the client and backend
 * can ship additive schema changes independently.
 */
val CynoroJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Build the public [HttpClient]: JSON content negotiation and the configured base URL with a JSON
 * content type applied to every request, plus the server clock plugin when [serverClock] is given.
 * Pass [engine] to inject a platform engine, or omit it to use Ktor's default auto-discovered
 * engine. Calls that shouldn't carry authorization use this. The Auth plugin is added by
 * [createAuthenticatedHttpClient] on top.
 */
fun createPublicHttpClient(
    config: NetworkConfig,
    engine: HttpClientEngine? = null,
    serverClock: ServerClock? = null,
): HttpClient = createHttpClient(config, engine, serverClock) { /* no plugins */ }

/**
 * Build the authenticated [HttpClient]: everything in [createPublicHttpClient] plus the Ktor
 * [Auth] plugin wired to [tokenManager].
 *
 * Bearer tokens are supplied dynamically (cacheTokens = false) so the manager is consulted before
 * every request. On a 401 the plugin calls
 * [com.cynoro.client.core.network.auth.TokenManager.refreshAfterUnauthorized].
 */
fun createAuthenticatedHttpClient(
    config: NetworkConfig,
    tokenManager: TokenManager,
    engine: HttpClientEngine? = null,
    serverClock: ServerClock? = null,
): HttpClient = createHttpClient(config, engine, serverClock) {
    install(Auth) {
        bearer {
            // With caching on, a token replaced in the manager would go unused until a 401
            // arrives.
            cacheTokens = false

            loadTokens {
                // A null result from the manager sends the request without an Authorization
                // header.
                tokenManager.tokensForRequest()?.let {
                    BearerTokens(
                        accessToken = it.accessToken,
                        refreshToken = it.refreshToken,
                    )
                }
            }

            refreshTokens {
                // Tell the manager which access token the server rejected.
                val rejected = response.request.headers[io.ktor.http.HttpHeaders.Authorization]
                    ?.removePrefix(BEARER_PREFIX)

                // rejected is null when the request had no Authorization header, and keeps the
                // whole value if it lacks the Bearer prefix. A null result stops the retry, so the
                // caller receives the 401.
                tokenManager.refreshAfterUnauthorized(rejected)?.let {
                    BearerTokens(
                        accessToken = it.accessToken,
                        refreshToken = it.refreshToken,
                    )
                }
            }
        }
    }
}

private fun createHttpClient(
    config: NetworkConfig,
    engine: HttpClientEngine?,
    serverClock: ServerClock?,
    block: HttpClientConfig<*>.() -> Unit,
): HttpClient {
    // Both constructor branches below share this. Defaults and content negotiation are set before
    // block runs, so the caller's plugins are installed last.
    val configure: HttpClientConfig<*>.() -> Unit = {
        defaultRequest {
            // Relative request paths resolve against this base URL.
            url(config.apiBaseUrl)
            contentType(ContentType.Application.Json)
        }

        install(ContentNegotiation) {
            json(CynoroJson)
        }

        serverClock?.let { install(serverClockPlugin(it)) }

        block()
    }
    return if (engine != null) HttpClient(engine, configure) else HttpClient(configure)
}

/**
 * The trailing space is part of the prefix, so "Bearer abc" yields "abc".
 */
private const val BEARER_PREFIX = "Bearer "
