package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.SubitemResponseBody
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject

interface SubitemNetworkDataSource {
    suspend fun getSubitems(
        listId: String,
        todoItemId: String,
    ): List<SubitemResponseBody>

    /**
     * Create and patch both carry a changedAt Instant alongside the payload.
     */
    suspend fun createSubitem(
        listId: String,
        todoItemId: String,
        body: CreateSubitemRequestBody,
        changedAt: Instant,
    ): SubitemResponseBody

    /**
     * The patch is an untyped JsonObject, so callers decide which fields it contains.
     */
    suspend fun patchSubitem(
        listId: String,
        todoItemId: String,
        subitemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): SubitemResponseBody

    suspend fun deleteSubitem(
        listId: String,
        todoItemId: String,
        subitemId: String,
    )
}
