package com.cynoro.client.core.network

import com.cynoro.client.core.network.auth.TokenManager
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** JSON setup shared by both clients; fields this build doesn't know are ignored. */
internal val CynoroJson = Json { ignoreUnknownKeys = true }

private const val BEARER_PREFIX = "Bearer "

internal fun createPublicHttpClient(
  config: NetworkConfig,
  engine: HttpClientEngine? = null,
  serverClock: ServerClock? = null,
  updateRequired: UpdateRequiredSignal? = null,
): HttpClient = createHttpClient(config, engine, serverClock, updateRequired) {}

internal fun createAuthenticatedHttpClient(
  config: NetworkConfig,
  tokenManager: TokenManager,
  engine: HttpClientEngine? = null,
  serverClock: ServerClock? = null,
  updateRequired: UpdateRequiredSignal? = null,
): HttpClient =
  createHttpClient(config, engine, serverClock, updateRequired) {
    // SSE is available only on the authenticated client.
    install(SSE)
    // Enables per-request timeouts for calls made through this client.
    install(HttpTimeout)
    install(Auth) {
      bearer {
        // Always ask the TokenManager so a rotated token is never served from a stale cache.
        cacheTokens = false
        // With caching off, this runs for every request that needs a token. A null result from
        // the manager sends the request without an Authorization header.
        loadTokens {
          tokenManager.tokensForRequest()?.let {
            BearerTokens(accessToken = it.accessToken, refreshToken = it.refreshToken)
          }
        }
        // Ktor's bearer provider calls this after a 401 response and retries the request with the
        // returned tokens. The manager is told which access token the server rejected; a null
        // result stops the retry, so the caller receives the 401.
        refreshTokens {
          val rejected = response.request.headers[HttpHeaders.Authorization]?.removePrefix(BEARER_PREFIX)
          tokenManager.refreshAfterUnauthorized(rejected)?.let {
            BearerTokens(accessToken = it.accessToken, refreshToken = it.refreshToken)
          }
        }
      }
    }
  }

private fun createHttpClient(
  config: NetworkConfig,
  engine: HttpClientEngine?,
  serverClock: ServerClock?,
  updateRequired: UpdateRequiredSignal?,
  block: HttpClientConfig<*>.() -> Unit,
): HttpClient {
  // The shared plugins are installed before block, so every client gets JSON, the /api/v1 prefix
  // and the client header.
  val configure: HttpClientConfig<*>.() -> Unit = {
    defaultRequest {
      url(config.apiBaseUrl)
      contentType(ContentType.Application.Json)
    }
    install(ContentNegotiation) { json(CynoroJson) }
    install(ApiPrefixPlugin)
    install(appClientPlugin(updateRequired))
    if (serverClock != null) install(serverClockPlugin(serverClock))
    block()
  }
  // A null engine lets Ktor choose the engine found on the classpath. A given engine, such as a
  // MockEngine, replaces it.
  return when (engine) {
    null -> HttpClient(configure)
    else -> HttpClient(engine, configure)
  }
}
