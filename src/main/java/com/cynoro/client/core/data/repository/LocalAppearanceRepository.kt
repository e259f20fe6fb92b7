package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.Appearance
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [AppearanceRepository] backed by the shared SQLDelight database: the chosen theme
 * is one `settings` row under [APPEARANCE_KEY], storing the [Appearance] constant
 * name, and deleted outright for [Appearance.SYSTEM] so that "never set" and
 * "explicitly System" read identically.
 */
class LocalAppearanceRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : AppearanceRepository {
    override fun observeAppearance(): Flow<Appearance> =
        database.settingsQueries
            .selectByKey(key = APPEARANCE_KEY)
            .asFlow()
            .mapToOneOrNull(context = ioDispatcher)
            // Unknown or absent names read as System.
            .map { stored -> Appearance.entries.firstOrNull { it.name == stored } ?: Appearance.SYSTEM }

    override suspend fun setAppearance(appearance: Appearance) {
        // Both writes run on ioDispatcher, the same context the observing query maps on.
        withContext(context = ioDispatcher) {
            if (appearance == Appearance.SYSTEM) {
                database.settingsQueries.deleteByKey(key = APPEARANCE_KEY)
            } else {
                // Stores the constant name, so renaming an Appearance constant makes earlier
                // stored values read as SYSTEM.
                database.settingsQueries.upsert(key = APPEARANCE_KEY, value_ = appearance.name)
            }
        }
    }

    private companion object {
        /**
         * Changing this key orphans earlier stored choices, which would then read back as SYSTEM.
         */
        const val APPEARANCE_KEY = "device.appearance"
    }
}
