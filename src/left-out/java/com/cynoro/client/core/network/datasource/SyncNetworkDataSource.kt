/*
 * Declares the one sync call: a batch of changes is posted and a reply body comes back.
 * KtorSyncNetworkDataSource implements it.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.SyncChangesResponseBody

interface SyncNetworkDataSource {
    suspend fun postChanges(body: SyncChangesRequestBody): SyncChangesResponseBody
}
