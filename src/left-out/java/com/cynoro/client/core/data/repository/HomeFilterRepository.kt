package com.cynoro.client.core.data.repository

import kotlinx.coroutines.flow.Flow

/**
 * The "mine only" home-list filter.
 */
public interface HomeFilterRepository {
    /** Emits whether the Home feed is restricted to the user's own items. */
    public fun observeMineOnly(): Flow<Boolean>

    /** Persists the [mineOnly] filter, replacing any previous value. */
    public suspend fun setMineOnly(mineOnly: Boolean)
}
