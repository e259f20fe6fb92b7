package com.cynoro.client.core.data.notification

import com.cynoro.client.core.model.ReminderOffset
import kotlin.time.Instant

/** Prefix on a reminder's deterministic key, used to recognise the reminder channel vs. the assignment channel. */
private const val REMINDER_PREFIX = "due:"

/**
 * Assignment notification key. Series-scoped when [seriesId] is set, so a repeating series collapses to one
 * notification; falls back to the occurrence id for a one-off.
 */
fun assignmentKey(todoItemId: String, seriesId: String?): String =
    if (seriesId != null) "assignment:series:$seriesId" else "assignment:$todoItemId"

/** Per-occurrence reminder key; includes [remindAt], so a moved reminder gets a fresh key. */
fun reminderKey(todoItemId: String, remindAt: Instant): String = "due:$todoItemId:$remindAt"

/** Whether [key] is a reminder key (`due:…`) rather than an assignment key (`assignment:…`). */
fun isReminderKey(key: String): Boolean = key.startsWith(REMINDER_PREFIX)

/** The title shown for a due reminder at its [offset]. */
fun reminderTitle(offset: ReminderOffset): String = when (offset) {
    // NONE shares the at-due-time title. With no else branch, a new ReminderOffset value won't
    // compile until it gets a title here.
    ReminderOffset.NONE, ReminderOffset.AT_DUE_TIME -> "Due now"
    ReminderOffset.MINUTES_5 -> "Due in 5 minutes"
    ReminderOffset.MINUTES_15 -> "Due in 15 minutes"
    ReminderOffset.MINUTES_30 -> "Due in 30 minutes"
    ReminderOffset.HOURS_1 -> "Due in 1 hour"
    ReminderOffset.HOURS_2 -> "Due in 2 hours"
    // The one-day title is a fixed string, whatever the time of day of the due instant.
    ReminderOffset.DAYS_1 -> "Due tomorrow"
    ReminderOffset.DAYS_2 -> "Due in 2 days"
    ReminderOffset.WEEKS_1 -> "Due in a week"
}
