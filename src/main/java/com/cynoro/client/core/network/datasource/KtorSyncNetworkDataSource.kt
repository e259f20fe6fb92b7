/*
 * Sends sync changes and snapshot requests to the server as HTTP POSTs through the injected Ktor
 * client, wrapping each call in apiCall to get the typed response body.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SnapshotRequestBody
import com.cynoro.client.core.network.dto.SnapshotResponseBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class KtorSyncNetworkDataSource(
    private val client: HttpClient,
) : SyncNetworkDataSource {

    override suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody =
        apiCall {
            // The path has no host, so which server it reaches depends on how the injected client
            // is configured.
            client.post("/sync/changes") {
                setBody(body)
            }
        }

    override suspend fun postSnapshot(body: SnapshotRequestBody): SnapshotResponseBody =
        apiCall {
            // Same request shape as postChanges; only the endpoint and the body and response types
            // differ.
            client.post("/sync/snapshot") {
                setBody(body)
            }
        }
}
