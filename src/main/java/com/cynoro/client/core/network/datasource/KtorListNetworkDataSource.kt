/*
 * Maps list operations onto REST calls: reads and creates hit /lists, edits and deletes hit
 * /lists/{id}, and leaving targets one member under that list. Kotlin infers apiCall's type
 * parameter from each method's declared return type, so that type decides what the response is
 * decoded into.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * [ListNetworkDataSource] implementation backed by [HttpClient].
 *
 * Every request goes through [apiCall], which checks the response status
 * and decodes the body, mapping failures to ApiError.
 *
 * @param client Configured [HttpClient].
 */
class KtorListNetworkDataSource(private val client: HttpClient) : ListNetworkDataSource {

    /**
     * The path is relative, so the target host comes from the client's own configuration.
     */
    override suspend fun getLists(): List<ListResponseBody> = apiCall {
        client.get("/lists")
    }

    override suspend fun createList(body: CreateListRequestBody): ListResponseBody = apiCall {
        client.post("/lists") {
            // Encoding the DTO is left to whatever content negotiation the client has installed.
            setBody(body)
        }
    }

    override suspend fun updateList(listId: String, body: UpdateListRequestBody): ListResponseBody = apiCall {
        client.patch("/lists/$listId") {
            setBody(body)
        }
    }

    override suspend fun deleteList(listId: String): Unit = apiCall {
        client.delete("/lists/$listId")
    }

    /**
     * Aims at the member entry for userId under the list, rather than the list path that
     * deleteList removes.
     */
    override suspend fun leaveList(listId: String, userId: String): Unit = apiCall {
        client.delete("/lists/$listId/members/$userId")
    }
}
