/*
 * Builds the real public and authenticated Ktor clients over one MockEngine and checks how the
 * authenticated client handles 401, 426 and error bodies. MockedNetwork logs each request's path
 * and Authorization header into calls. Its TokenManager keeps tokens in MemoryTokenStorage and
 * refreshes through the public client, so refresh requests appear in the same log with a null
 * header. The tests compare that log and the stored tokens with the expected sequence.
 */
package com.cynoro.client.core.network

import com.cynoro.client.core.network.auth.AuthTokens
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.auth.TokenState
import com.cynoro.client.core.network.auth.TokenStorage
import com.cynoro.client.core.network.datasource.KtorAuthNetworkDataSource
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock

/** The authenticated client as HttpClients builds it, with its TokenManager refreshing over the public client. */
internal class MockedNetwork(
    stored: AuthTokens?,
    clock: Clock = Clock.System,
    handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData,
) {
    /** Every request the engine saw, as "path Authorization-header". */
    val calls = mutableListOf<String>()
    /**
     * Exposed so tests can seed tokens and read what the TokenManager saved or cleared.
     */
    val storage = MemoryTokenStorage(stored)
    val updateRequired = UpdateRequiredSignal()
    /**
     * One engine serves both clients, so refresh requests and API requests land in the same calls
     * list in the order they were sent.
     */
    private val engine = MockEngine { request ->
        calls += "${request.url.encodedPath} ${request.headers[HttpHeaders.Authorization]}"
        handler(request)
    }
    /**
     * A get on /lists is recorded as /api/v1/lists, so handlers and expected calls use the
     * prefixed path.
     */
    private val config = NetworkConfig("http://cynoro.test")
    val tokens = TokenManager(
        storage = storage,
        authDataSource = KtorAuthNetworkDataSource(createPublicHttpClient(config, engine, updateRequired = updateRequired)),
        clock = clock,
    )
    val client = createAuthenticatedHttpClient(config, tokens, engine, updateRequired = updateRequired)
}

/**
 * Holds tokens in a public var so tests can inspect them directly; clearTokens sets it to null.
 */
internal class MemoryTokenStorage(var tokens: AuthTokens?) : TokenStorage {
    override suspend fun saveTokens(tokens: AuthTokens) { this.tokens = tokens }
    override suspend fun loadTokens(): AuthTokens? = tokens
    override suspend fun clearTokens() { tokens = null }
}

/**
 * Adds the JSON content-type header. The error-body test uses plain respond when it needs a
 * body-less error without that header.
 */
internal fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

internal const val REFRESH_PATH = "/api/v1/auth/refresh"

class AuthenticatedClientTest {
    @Test
    fun a401IsRefreshedOnceAndTheRequestRetriedOnce() = runBlocking {
        // Refresh always succeeds, /lists succeeds only with the refreshed token, and every other
        // path is refused.
        val net = MockedNetwork(AuthTokens("old", "r1")) { request ->
            when (request.url.encodedPath) {
                REFRESH_PATH -> json("""{"accessToken":"new","refreshToken":"r2"}""")
                "/api/v1/lists" -> if (request.headers[HttpHeaders.Authorization] == "Bearer new") json("[]")
                    else json("", HttpStatusCode.Unauthorized)
                else -> json("", HttpStatusCode.Unauthorized) // still refused after the retry
            }
        }
        assertEquals(HttpStatusCode.OK, net.client.get("/lists").status)
        // The refresh request carries no Authorization header (logged as null), and the retry uses
        // the new token: one refresh followed by one retry.
        assertEquals(listOf("/api/v1/lists Bearer old", "$REFRESH_PATH null", "/api/v1/lists Bearer new"), net.calls)
        assertEquals(AuthTokens("new", "r2"), net.storage.tokens)

        net.calls.clear()
        // /me is refused even after the refresh. The second 401 is returned as is instead of
        // starting another refresh, so exactly three calls are logged.
        assertEquals(HttpStatusCode.Unauthorized, net.client.get("/me").status)
        assertEquals(listOf("/api/v1/me Bearer new", "$REFRESH_PATH null", "/api/v1/me Bearer new"), net.calls)
    }

    @Test
    fun a401FromTheRefreshEndsTheSession() = runBlocking {
        // Every request answers 401, including the refresh.
        val net = MockedNetwork(AuthTokens("old", "r1")) { json("", HttpStatusCode.Unauthorized) }
        val error = assertFailsWith<ApiError.Http> { apiCall<Unit> { net.client.get("/lists") } }
        assertEquals(401, error.status)
        // A refused refresh clears the stored tokens and sets the state to Absent, while the
        // original 401 still surfaces through apiCall.
        assertNull(net.storage.tokens)
        assertEquals(TokenState.Absent, net.tokens.state.value)
    }

    @Test
    fun a426RaisesTheUpdateRequiredSignal() = runBlocking {
        val net = MockedNetwork(AuthTokens("a", "r")) { json("", HttpStatusCode.UpgradeRequired) }
        // The flag starts false, so the assertion after the call shows that the 426 set it.
        assertFalse(net.updateRequired.updateRequired.value)
        assertFailsWith<ApiError.Http> { apiCall<Unit> { net.client.get("/lists") } }
        assertTrue(net.updateRequired.updateRequired.value)
    }

    @Test
    fun errorResponsesBecomeApiErrors() = runBlocking {
        val net = MockedNetwork(AuthTokens("a", "r")) { request ->
            if (request.url.encodedPath == "/api/v1/lists/gone") {
                json("""{"code":"LIST_NOT_FOUND","message":"That list no longer exists."}""", HttpStatusCode.NotFound)
            } else {
                // No body and no JSON content type here, so apiCall must build the error from the
                // status alone.
                respond("", HttpStatusCode.Conflict)
            }
        }
        val withBody = assertFailsWith<ApiError.Http> { apiCall<Unit> { net.client.get("/lists/gone") } }
        assertEquals(404, withBody.status)
        assertEquals("LIST_NOT_FOUND", withBody.code)
        assertEquals("That list no longer exists.", withBody.message)

        val withoutBody = assertFailsWith<ApiError.Http> { apiCall<Unit> { net.client.get("/lists") } }
        assertEquals(409, withoutBody.status)
        // Without a body, code falls back to HTTP_ followed by the status number, here HTTP_409.
        assertEquals("HTTP_409", withoutBody.code)
    }
}
