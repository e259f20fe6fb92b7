package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.StorageOverview

/**
 * Account storage-usage repository. Returns the signed-in account's storage overview.
 */
interface StorageRepository {
    /** Load the storage overview. */
    suspend fun load(): Result<StorageOverview>
}
