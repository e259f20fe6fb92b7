package com.cynoro.client.core.data.sync

/**
 * Full snapshot sync of the local cache with the server.
 */
interface FullSync {
    /**
     * The outcome comes back as a Result; callers that omit fresh pass false.
     */
    suspend fun run(fresh: Boolean = false): Result<Unit>
}
