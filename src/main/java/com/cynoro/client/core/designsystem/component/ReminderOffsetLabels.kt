/*
 * Maps each ReminderOffset to a fixed English label for display; the when has no else branch, so
 * adding an enum constant requires a matching label here before it compiles.
 */
package com.cynoro.client.core.designsystem.component

import com.cynoro.client.core.model.ReminderOffset

/** Shared human labels for reminder offsets. */
fun ReminderOffset.label(): String = when (this) {
    // NONE gets a label stating that no reminder is set.
    ReminderOffset.NONE -> "No reminder"
    ReminderOffset.AT_DUE_TIME -> "At due time"
    ReminderOffset.MINUTES_5 -> "5 minutes before"
    ReminderOffset.MINUTES_15 -> "15 minutes before"
    ReminderOffset.MINUTES_30 -> "30 minutes before"
    ReminderOffset.HOURS_1 -> "1 hour before"
    ReminderOffset.HOURS_2 -> "2 hours before"
    ReminderOffset.DAYS_1 -> "1 day before"
    ReminderOffset.DAYS_2 -> "2 days before"
    ReminderOffset.WEEKS_1 -> "1 week before"
}
