package com.cynoro.client.core.data.repository

import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.ReminderOffset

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
