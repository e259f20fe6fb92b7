/*
 * Posts pending sync changes to the server and reports every failure as an ApiError, while
 * coroutine cancellation is rethrown unchanged.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class KtorSyncNetworkDataSource(private val client: HttpClient) : SyncNetworkDataSource {

    override suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody {
        val response = try {
            // Errors raised before a response exists become ApiError.Network, but an ApiError
            // thrown here is rethrown as it is rather than wrapped a second time.
            client.post("/sync/changes") { setBody(body) }
        } catch (e: CancellationException) {
            // This catch comes first because CancellationException is itself an Exception, and the
            // generic catch below would otherwise wrap it.
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }
        // The status is checked before decoding, so only a successful response whose body fails to
        // parse becomes ApiError.Unexpected.
        if (!response.status.isSuccess()) throw response.toApiError()
        return try {
            response.body<SyncChangesResponseBody>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }
}
