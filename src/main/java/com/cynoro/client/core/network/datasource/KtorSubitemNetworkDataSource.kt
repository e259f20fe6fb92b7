package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.error.ApiError
import com.cynoro.client.core.network.error.toApiError
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject

internal class KtorSubitemNetworkDataSource(
    private val client: HttpClient,
) : SubitemNetworkDataSource {

    override suspend fun getSubitems(
        listId: String,
        todoItemId: String,
    ): List<SubitemResponseBody> {
        // Transport failures become Network errors; cancellation and ApiError pass through.
        val response = try {
            client.get(path(listId, todoItemId))
        } catch (e: CancellationException) {
            // Rethrowing cancellation keeps coroutine cancellation working; without this branch
            // the generic Exception branch would wrap it as a Network error.
            throw e
        } catch (e: ApiError) {
            // An ApiError raised during the call keeps its own type instead of being rewrapped as
            // Network, which is why this branch sits before the Exception branch.
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        // The status is checked before decoding, so an error response is never parsed as the
        // success type; for example a 404 goes to toApiError.
        if (!response.status.isSuccess()) throw response.toApiError()
        // Failures while reading the body are reported as Unexpected errors.
        return try {
            response.body<List<SubitemResponseBody>>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun createSubitem(
        listId: String,
        todoItemId: String,
        body: CreateSubitemRequestBody,
        changedAt: Instant,
    ): SubitemResponseBody {
        val response = try {
            client.post(path(listId, todoItemId)) {
                // Instant.toString gives the ISO-8601 text form of the timestamp.
                header("Cynoro-Changed-At", changedAt.toString())
                setBody(body)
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
            // The decode target is inferred from the declared return type, SubitemResponseBody.
            response.body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun patchSubitem(
        listId: String,
        todoItemId: String,
        subitemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): SubitemResponseBody {
        val response = try {
            client.patch(path(listId, todoItemId, subitemId)) {
                header("Cynoro-Changed-At", changedAt.toString())
                // The JsonObject is serialized as given, so the request carries exactly the keys
                // the caller put in it.
                setBody(patch)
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
            response.body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    override suspend fun deleteSubitem(
        listId: String,
        todoItemId: String,
        subitemId: String,
    ) {
        val response = try {
            client.delete(path(listId, todoItemId, subitemId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Network(e)
        }

        if (!response.status.isSuccess()) throw response.toApiError()
        try {
            // Reading the body as Unit discards it, and a failure while doing so is still reported
            // as Unexpected.
            response.body<Unit>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiError.Unexpected(e)
        }
    }

    private fun path(listId: String, todoItemId: String) =
        "/lists/$listId/todo-items/$todoItemId/subitems"

    private fun path(listId: String, todoItemId: String, subitemId: String) =
        "${path(listId, todoItemId)}/$subitemId"
}
