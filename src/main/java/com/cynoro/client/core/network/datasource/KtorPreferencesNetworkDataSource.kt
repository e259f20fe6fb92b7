/*
 * Fetches and updates preferences over HTTP with Ktor, sending GET or PATCH to one shared path and
 * decoding the reply as PreferencesResponseBody. Both methods run the same steps: send the
 * request, turn transport failures into ApiError.Network, turn a non-success status into an
 * ApiError via toApiError, then decode the body, turning decode failures into ApiError.Unexpected.
 * Cancellation is rethrown at each step so coroutine cancellation is not reported as an error.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.PreferencesResponseBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

class KtorPreferencesNetworkDataSource(private val client: HttpClient) :
    PreferencesNetworkDataSource {

    override suspend fun getPreferences(): PreferencesResponseBody {
        val response =
            try {
                client.get(PATH)
            } catch (ce: CancellationException) {
                throw ce
            } catch (apiError: ApiError) {
                throw apiError
            } catch (t: Exception) {
                throw ApiError.Network(t)
            }
        // The status is checked before decoding, so a 404 becomes an ApiError and its body is
        // never parsed as preferences.
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body<PreferencesResponseBody>()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            // A body that fails to decode is reported as Unexpected, separate from Network
            // failures during the request.
            throw ApiError.Unexpected(t)
        }
    }

    override suspend fun updatePreferences(
        body: UpdatePreferencesRequestBody,
    ): PreferencesResponseBody {
        val response =
            try {
                client.patch(PATH) {
                    // The body goes into the PATCH request as is; how it is serialized depends on
                    // how the client is configured.
                    setBody(body)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (apiError: ApiError) {
                throw apiError
            } catch (t: Exception) {
                throw ApiError.Network(t)
            }
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body<PreferencesResponseBody>()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            throw ApiError.Unexpected(t)
        }
    }

    private companion object {
        const val PATH = "/me/preferences"
    }
}
