/*
 * Stores the daily digest settings as four string rows in the shared key/value settings table and
 * rebuilds a settings object from them. observe turns every change to that table into a freshly
 * parsed value. update reads the current value from observe, applies the caller's transform, and
 * writes all four rows back.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.DailyDigestSettings
import com.cynoro.client.core.model.HomeSortMode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalTime

/**
 * [DailyDigestSettingsRepository] persisted in the local SQLite database.
 *
 * Each field is its own row in the generic key/value settings table; missing or
 * unparseable entries fall back to [DailyDigestSettings] defaults.
 */
class OfflineDailyDigestSettingsRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : DailyDigestSettingsRepository {

    /**
     * Serializes update so two concurrent calls cannot read the same snapshot and lose one
     * another's changes.
     */
    private val updateMutex = Mutex()

    /**
     * Emits again on any change to the settings table, including keys that have nothing to do with
     * the digest.
     */
    override fun observe(): Flow<DailyDigestSettings> =
        database.settingsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> read(rows.associate { it.key to it.settingValue }) }

    override suspend fun update(transform: (DailyDigestSettings) -> DailyDigestSettings) = updateMutex.withLock {
        val updated = transform(observe().first())
        withContext(ioDispatcher) {
            // The transaction commits the four rows together, so observers see either all of the
            // new values or none of them.
            database.transaction {
                database.settingsQueries.upsert(ENABLED, updated.enabled.toString())
                database.settingsQueries.upsert(TIME, updated.time.toString())
                database.settingsQueries.upsert(SORT_MODE, updated.sortMode.name)
                database.settingsQueries.upsert(ONLY_MINE, updated.onlyMine.toString())
            }
        }
    }

    /**
     * Each field falls back on its own; for example, a stored "TRUE" fails the strict parse, which
     * accepts only lowercase "true" or "false", so only that field gets its default.
     */
    internal fun read(stored: Map<String, String>): DailyDigestSettings {
        val defaults = DailyDigestSettings()
        return DailyDigestSettings(
            enabled = stored[ENABLED]?.toBooleanStrictOrNull() ?: defaults.enabled,
            time = stored[TIME]?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: defaults.time,
            sortMode = stored[SORT_MODE]
                ?.let { name -> HomeSortMode.entries.firstOrNull { it.name == name } }
                ?: defaults.sortMode,
            onlyMine = stored[ONLY_MINE]?.toBooleanStrictOrNull() ?: defaults.onlyMine,
        )
    }

    /**
     * These keys name the stored rows, and renaming one makes its saved value read back as the
     * default.
     */
    private companion object {
        const val ENABLED = "digest.enabled"
        const val TIME = "digest.time"
        const val SORT_MODE = "digest.sortMode"
        const val ONLY_MINE = "digest.onlyMine"
    }
}
