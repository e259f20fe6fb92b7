/*
 * Keeps one enabled flag per notification category in the shared settings table, stored as text
 * rows. Reads and writes go through ioDispatcher, and observers see every change to that table as
 * a fresh map.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.NotificationCategory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

// Stores each toggle under the namespaced key "notifications.enabled.<CATEGORY>".
// Default is enabled: a missing row counts as enabled, only an explicit "false" disables.
class OfflineNotificationSettingsRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : NotificationSettingsRepository {

    /**
     * Re-emits whenever the settings table changes; rows whose keys belong to no category are
     * ignored.
     */
    override fun observeEnabled(): Flow<Map<NotificationCategory, Boolean>> =
        database.settingsQueries
            .selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows ->
                val stored = rows.associate { it.key to it.settingValue }
                // Every category gets an entry, so the map is complete even when the table is
                // empty: a single "false" row yields false for that category and true for all
                // others.
                NotificationCategory.entries.associateWith { category ->
                    stored[category.settingKey()] != DISABLED
                }
            }

    override suspend fun isEnabled(category: NotificationCategory): Boolean = withContext(ioDispatcher) {
        // A missing row gives null, which is not DISABLED, so the result is true.
        database.settingsQueries
            .selectByKey(category.settingKey())
            .executeAsOneOrNull() != DISABLED
    }

    override suspend fun setEnabled(category: NotificationCategory, enabled: Boolean) {
        withContext(ioDispatcher) {
            database.settingsQueries.upsert(
                key = category.settingKey(),
                value_ = if (enabled) ENABLED else DISABLED,
            )
        }
    }

    /**
     * The key uses the enum constant's name, so renaming a constant orphans its stored row and
     * resets that category to enabled.
     */
    private fun NotificationCategory.settingKey(): String = "notifications.enabled.$name"

    private companion object {
        const val ENABLED = "true"
        const val DISABLED = "false"
    }
}
