package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SnapshotRequestBody
import com.cynoro.client.core.network.dto.SnapshotResponseBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody

internal interface SyncNetworkDataSource {
    suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody

    /**
     * Unlike postChanges, this result is nullable, so callers must handle null.
     */
    suspend fun postSnapshot(body: SnapshotRequestBody): SnapshotResponseBody?
}
