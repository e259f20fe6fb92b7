/*
 * Sends the client's authentication requests over Ktor: login, registration, token refresh,
 * logout, email verification and password reset. Every failure is turned into an ApiError. The
 * inline methods run three steps. First they send the request, turning transport exceptions into
 * ApiError.Network while letting cancellation and ApiError pass through. Next, any non-2xx status
 * is thrown via toApiError. Last, the body is decoded, and a decode failure becomes
 * ApiError.Unexpected. Other methods wrap their request in apiCall, and verifyEmail reads only the
 * status code.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.auth.AuthTokens
import com.cynoro.client.core.network.dto.LoginRequestBody
import com.cynoro.client.core.network.dto.MessageResponseBody
import com.cynoro.client.core.network.dto.PasswordResetConfirmBody
import com.cynoro.client.core.network.dto.PasswordResetRequestBody
import com.cynoro.client.core.network.dto.RefreshRequestBody
import com.cynoro.client.core.network.dto.RegisterRequestBody
import com.cynoro.client.core.network.dto.ResendVerificationBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.apiCall
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * [AuthNetworkDataSource] backed by a Ktor [HttpClient]. Failures surface as [ApiError]
 * subtypes; non-2xx responses are mapped via `toApiError`.
 *
 * The HttpClient is expected to be configured with a base URL and JSON content negotiation,
 * and to leave non-2xx responses unthrown so they reach the error mapping here.
 */
public class KtorAuthNetworkDataSource(
    private val client: HttpClient,
) : AuthNetworkDataSource {

    /**
     * Returns the AuthTokens decoded from a successful login response.
     */
    override suspend fun login(email: String, password: String): AuthTokens {
        val response = try {
            client.post("/auth/login") {
                setBody(LoginRequestBody(email = email, password = password))
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception branch so coroutine cancellation keeps
            // propagating instead of being reported as ApiError.Network.
            throw e
        } catch (e: ApiError) {
            // An ApiError raised while sending is rethrown as it is rather than wrapped again as
            // Network.
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        // Checked before decoding so an error payload is never parsed as AuthTokens; a 401, for
        // example, goes straight to toApiError and the body is left unread.
        if (!response.status.isSuccess()) throw response.toApiError()

        return try {
            response.body<AuthTokens>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The request already succeeded here, so a 2xx body that fails to decode is reported
            // as Unexpected rather than Network.
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun register(email: String, password: String, displayName: String): String {
        val response = try {
            client.post("/auth/register") {
                setBody(
                    RegisterRequestBody(
                        email = email,
                        password = password,
                        displayName = displayName,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        if (!response.status.isSuccess()) throw response.toApiError()

        return try {
            // Registration yields only the server's message text, not tokens.
            response.body<MessageResponseBody>().message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    /**
     * Sends the refresh token and returns the new AuthTokens, using the same send, status check
     * and decode sequence as login.
     */
    override suspend fun refresh(refreshToken: String): AuthTokens {
        val response = try {
            client.post("/auth/refresh") {
                setBody(RefreshRequestBody(refreshToken = refreshToken))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        if (!response.status.isSuccess()) throw response.toApiError()

        return try {
            response.body<AuthTokens>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun logout(refreshToken: String) {
        val response = try {
            client.post("/auth/logout") {
                // Logout sends the same body shape as refresh.
                setBody(RefreshRequestBody(refreshToken = refreshToken))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        if (!response.status.isSuccess()) throw response.toApiError()

        try {
            // Nothing is returned, but a body that can't be read as Unit still surfaces as
            // ApiError.Unexpected.
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun resendVerificationEmail(email: String, password: String) {
        // The Unit type argument means the response carries no value the caller needs.
        apiCall<Unit> {
            client.post("/auth/resend-verification") {
                setBody(ResendVerificationBody(email = email, password = password))
            }
        }
    }

    override suspend fun requestPasswordReset(email: String) {
        apiCall<Unit> {
            client.post("/auth/password-reset/request") {
                setBody(PasswordResetRequestBody(email = email))
            }
        }
    }

    /**
     * apiCall's type argument is inferred as AuthTokens from the declared return type.
     */
    override suspend fun resetPassword(email: String, code: String, newPassword: String): AuthTokens =
        apiCall {
            client.post("/auth/password-reset/confirm") {
                setBody(PasswordResetConfirmBody(email = email, code = code, newPassword = newPassword))
            }
        }

    /**
     * Calls GET /auth/verify?token=. Any 2xx counts as success and a 400 as an invalid/expired
     * token (surfaced as `false`). Other non-2xx statuses are thrown as [ApiError.Http].
     */
    override suspend fun verifyEmail(token: String): Boolean {
        // There is no separate ApiError branch here, so every non-cancellation exception from
        // sending, including an ApiError, is wrapped as ApiError.Network.
        val response = try {
            client.get("/auth/verify") {
                parameter("token", token)
                // Only the status is inspected afterwards, so the HTML body is never read.
                accept(ContentType.Text.Html)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        // For a 404 the thrown error carries status 404, code "HTTP_404" and the status
        // description as its message; toApiError is not used, so any error body is ignored.
        return when {
            response.status.isSuccess() -> true
            response.status == HttpStatusCode.BadRequest -> false
            else -> throw ApiError.Http(
                status = response.status.value,
                code = "HTTP_${response.status.value}",
                message = response.status.description,
            )
        }
    }
}
