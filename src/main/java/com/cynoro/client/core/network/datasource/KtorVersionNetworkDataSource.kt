/*
 * Sends a GET to /version with the injected HttpClient and decodes the reply into
 * VersionResponseBody. It follows the same send, status check and decode sequence as the storage
 * source, surfacing each failure as ApiError.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.VersionResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class KtorVersionNetworkDataSource(private val client: HttpClient) : VersionNetworkDataSource {
    override suspend fun getVersion(): VersionResponseBody {
        // Transport failures become ApiError.Network, decoding failures ApiError.Unexpected.
        val response = try {
            client.prepareRequest {
                url("/version")
                method = HttpMethod.Get
            }.execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        if (!response.status.isSuccess()) {
            throw response.toApiError()
        }
        return try {
            response.body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }
}
