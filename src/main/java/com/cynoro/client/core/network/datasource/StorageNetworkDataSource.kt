/*
 * Single suspending call that returns the storage response body to callers.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.StorageResponseBody

interface StorageNetworkDataSource {
    suspend fun getStorage(): StorageResponseBody
}
