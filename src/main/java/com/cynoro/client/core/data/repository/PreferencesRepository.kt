package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.UrgencyWeights
import kotlinx.coroutines.flow.Flow

/**
 * Synchronized preferences: the urgency-weight triple and the default reminder offset.
 */
interface PreferencesRepository {

    /** The synchronized urgency weights. */
    fun observeUrgencyWeights(): Flow<UrgencyWeights>

    /** Persists the given weights. */
    suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit>

    /** The synchronized default timer reminder offset. */
    fun observeDefaultReminderOffset(): Flow<ReminderOffset>

    /** Persists the default reminder offset. */
    suspend fun setDefaultReminderOffset(offset: ReminderOffset): Result<Unit>

    /** Reloads the synchronized preferences. */
    suspend fun refresh(): Result<Unit>

    /** Whether the guided app tour has already been shown. */
    fun observeTourSeen(): Flow<Boolean>

    /** Marks the guided app tour as seen. */
    suspend fun markTourSeen()
}

/** The settings key holding the default reminder preset. */
const val DEFAULT_REMINDER_OFFSET_KEY = "reminder.defaultOffset"

/**
 * Reads the default reminder preset from the local settings store.
 */
fun CynoroDatabase.defaultReminderOffset(): ReminderOffset =
  reminderOffsetFrom(settingsQueries.selectByKey(DEFAULT_REMINDER_OFFSET_KEY).executeAsOneOrNull())

/**
 * Maps a stored settings value to the reminder preset, falling back to `AT_DUE_TIME` when there
 * is no stored value or it no longer names a known preset.
 */
internal fun reminderOffsetFrom(stored: String?): ReminderOffset =
  ReminderOffset.entries.firstOrNull { it.name == stored } ?: ReminderOffset.AT_DUE_TIME
