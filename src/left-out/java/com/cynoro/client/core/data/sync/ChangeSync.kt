package com.cynoro.client.core.data.sync

import kotlinx.coroutines.flow.Flow

/**
 * The app-facing sync surface: the pending-change count, the refusals, and [flush].
 */
interface ChangeSync {

    /**
     * Exposed as a Flow so callers observe refusals as they arrive instead of polling.
     */
    val refusals: Flow<Int>

    /**
     * Count of locally-pending changes.
     */
    fun observePendingCount(): Flow<Int>

    /**
     * Sends the pending changes.
     */
    suspend fun flush(): Result<Unit>
}
