/*
 * Declares two suspending sync calls, each sending a request body and returning its matching
 * response body, so callers must run them from a coroutine.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SnapshotRequestBody
import com.cynoro.client.core.network.dto.SnapshotResponseBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody

interface SyncNetworkDataSource {
    suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody

    suspend fun postSnapshot(body: SnapshotRequestBody): SnapshotResponseBody
}
