/*
 * Builds the repeat presets offered for a due date in a fixed order: daily, working days, weekly,
 * every two weeks, monthly, monthly on the date's weekday within its week of the month, then
 * yearly. Only the weekday-of-month entries depend on the date, and nthWeekdaysOf supplies them.
 */
package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.NthWeekday
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.WeekOfMonth
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

internal fun repeatPresets(dueDate: LocalDate): List<Repeat> = buildList {
    add(Repeat(intervalCount = 1, intervalUnit = IntervalUnit.DAYS))
    add(Repeat(intervalCount = 1, intervalUnit = IntervalUnit.WEEKS, weekdays = WORKING_DAYS))
    add(Repeat(intervalCount = 1, intervalUnit = IntervalUnit.WEEKS))
    add(Repeat(intervalCount = 2, intervalUnit = IntervalUnit.WEEKS))
    add(Repeat(intervalCount = 1, intervalUnit = IntervalUnit.MONTHS))
    addAll(nthWeekdaysOf(dueDate).map { Repeat(intervalCount = 1, intervalUnit = IntervalUnit.MONTHS, nthWeekday = it) })
    add(Repeat(intervalCount = 1, intervalUnit = IntervalUnit.YEARS))
}

internal fun nthWeekdaysOf(date: LocalDate): List<NthWeekday> {
    // Zero-based week of the month, for example day 15 gives (15 - 1) / 7 = 2.
    val nth = (date.day - 1) / DAYS_IN_WEEK
    // The date falls in the last week of its month when a week later is in another month
    val nextWeek = date + DatePeriod(days = DAYS_IN_WEEK)
    val isLast = nextWeek.month != date.month
    // Yields at most two entries: the WeekOfMonth at the computed index, unless that index is
    // missing or is LAST, plus LAST when the date falls in its month's final seven days.
    return listOfNotNull(
        WeekOfMonth.entries.getOrNull(nth)?.takeIf { it != WeekOfMonth.LAST },
        if (isLast) WeekOfMonth.LAST else null,
    ).map { NthWeekday(week = it, weekday = date.dayOfWeek) }
}

private val WORKING_DAYS: Set<DayOfWeek> = setOf(
    DayOfWeek.MONDAY,
    DayOfWeek.TUESDAY,
    DayOfWeek.WEDNESDAY,
    DayOfWeek.THURSDAY,
    DayOfWeek.FRIDAY,
)

private const val DAYS_IN_WEEK = 7
