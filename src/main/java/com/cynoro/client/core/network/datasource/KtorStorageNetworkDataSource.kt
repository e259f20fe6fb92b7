/*
 * Sends a GET to /me/storage through the injected HttpClient and decodes the reply into
 * StorageResponseBody. Errors reach callers as ApiError from three stages in order (sending,
 * status check, decoding), while coroutine cancellation passes through unchanged.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.StorageResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class KtorStorageNetworkDataSource(private val client: HttpClient) : StorageNetworkDataSource {
    override suspend fun getStorage(): StorageResponseBody {
        // Transport failures become ApiError.Network, decoding failures ApiError.Unexpected.
        val response = try {
            client.prepareRequest {
                url("/me/storage")
                method = HttpMethod.Get
            }.execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // isSuccess accepts 200..299, so a 404, for example, skips decoding and is mapped by
        // toApiError.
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
