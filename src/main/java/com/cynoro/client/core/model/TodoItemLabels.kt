package com.cynoro.client.core.model

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil

private const val LAST_WEEKDAY_AHEAD = 6
private const val TWO_DIGITS = 10
private const val ABBREVIATION_LENGTH = 3

/** The glyph shown for a priority. */
fun Priority.symbol(): String = when (this) {
    Priority.HIGH -> "\u25b2"
    Priority.MEDIUM -> "\u25cf"
    Priority.LOW -> "\u25bc"
}

/**
 * The due-date label convention: Today / Tomorrow / Yesterday, the coming
 * week gives the short weekday, any other date short day month (year only
 * when another one), with a "HH:mm" appendix when the item carries a due
 * time; a label behind now is marked overdue.
 */
fun dueLabel(dueDate: LocalDate?, dueTime: LocalTime?, now: LocalDateTime): DueLabel? {
    if (dueDate == null) return null
    val today = now.date
    val daysAway = today.daysUntil(dueDate)
    val time = dueTime?.let { " ${pad(it.hour)}:${pad(it.minute)}" } ?: ""
    // A timed item due earlier today is overdue, while a date-only item due today never is. For
    // example, a due time of 09:30 at 10:00 gives "overdue: Today 09:30".
    val overdue = daysAway < 0 ||
        (daysAway == 0 && dueTime != null && dueTime < now.time)
    val day = when {
        daysAway == 0 -> "Today"
        daysAway == 1 -> "Tomorrow"
        daysAway == -1 -> "Yesterday"
        // Only 2 to 6 days ahead shows the weekday, so a date seven days out, which would share
        // today's weekday, gets a date instead.
        daysAway in 2..LAST_WEEKDAY_AHEAD -> dueDate.dayOfWeek.shortName()
        else -> dueDate.shortDate(includeYear = dueDate.year != today.year)
    }
    return DueLabel(
        text = if (overdue) "overdue: $day$time" else "$day$time",
        overdue = overdue,
    )
}

/**
 * Keeps hours and minutes at two digits, so 9:05 shows as "09:05".
 */
private fun pad(value: Int) = if (value < TWO_DIGITS) "0$value" else "$value"

/*
 * Display forms derived from the English enum name: "FRIDAY" -> "Fri",
 * "NOVEMBER" -> "Nov".
 */
fun DayOfWeek.shortName(): String =
    name.take(ABBREVIATION_LENGTH).lowercase().replaceFirstChar { it.uppercase() }

fun LocalDate.shortDate(includeYear: Boolean): String {
    val month = month.name.take(ABBREVIATION_LENGTH).lowercase().replaceFirstChar { it.uppercase() }
    return if (includeYear) "$day $month $year" else "$day $month"
}
