package com.cynoro.client.core.network.error

import com.cynoro.client.core.network.dto.ApiErrorBody
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Runs [request] and returns its body decoded as [T]. Non-2xx responses become [ApiError.Http] (the
 * server's error envelope is preferred over the raw status code when present); failures while sending
 * the request become [ApiError.Network], and a body that can't be decoded becomes [ApiError.Unexpected].
 */
suspend inline fun <reified T : Any> apiCall(request: () -> HttpResponse): T {
    val response = try {
        request()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiError) {
        throw e
    } catch (e: Exception) {
        throw ApiError.Network(e)
    }
    // Status is checked before decoding, so error bodies are never decoded as T.
    if (!response.status.isSuccess()) throw response.toApiError()
    return try {
        response.body()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw ApiError.Unexpected(e)
    }
}

@PublishedApi
internal suspend fun HttpResponse.toApiError(): ApiError.Http {
    val envelope = try {
        body<ApiErrorBody>()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Without a decodable envelope, the status is used instead, e.g. code "HTTP_404" with its
        // reason phrase.
        null
    }
    return ApiError.Http(
        status = status.value,
        code = envelope?.code ?: "HTTP_${status.value}",
        message = envelope?.message ?: status.description,
    )
}
