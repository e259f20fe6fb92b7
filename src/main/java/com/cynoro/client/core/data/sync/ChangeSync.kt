package com.cynoro.client.core.data.sync

import kotlinx.coroutines.flow.Flow

/**
 * Sends the offline change outbox to the server.
 */
interface ChangeSync {
    /** Live: how many recorded changes have not been sent to the server yet. */
    fun observePendingCount(): Flow<Int>

    /** The changes the server refused. */
    val refusals: Flow<Refusals>

    /** Send the outbox. */
    suspend fun flush(): Result<Unit>
}

/**
 * The refusal codes that come from free-tier limits: a premium gate, or a change to a
 * frozen list.
 */
internal val FREE_TIER_CODES = setOf("PREMIUM_REQUIRED", "LIST_FROZEN")
