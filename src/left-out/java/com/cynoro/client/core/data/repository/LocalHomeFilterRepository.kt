/*
 * Stores one boolean home filter in the local SQLDelight settings table. It exposes the filter as
 * a stream for reading and a suspending setter for writing, and both paths run their queries on
 * the injected dispatcher.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.database.CynoroDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Persists the "mine only" switch in the `settings` key-value table under [MINE_ONLY_KEY]:
 * stored as [ON] when set, the row is deleted when cleared.
 */
class LocalHomeFilterRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : HomeFilterRepository {

    /**
     * A missing row gives null, which maps to false, and so does any stored text other than
     * "true".
     */
    override fun observeMineOnly(): Flow<Boolean> =
        database.settingsQueries.selectByKey(MINE_ONLY_KEY)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { raw -> raw == ON }

    override suspend fun setMineOnly(mineOnly: Boolean) {
        withContext(ioDispatcher) {
            if (mineOnly) {
                database.settingsQueries.upsert(MINE_ONLY_KEY, ON)
            } else {
                database.settingsQueries.deleteByKey(MINE_ONLY_KEY)
            }
        }
    }

    private companion object {
        /**
         * Changing this key strands any row saved under the old key, so the filter would read as
         * off until it is set again.
         */
        const val MINE_ONLY_KEY = "home.mineOnly"
        const val ON = "true"
    }
}
