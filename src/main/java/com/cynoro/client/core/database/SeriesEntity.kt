/*
 * Represents one stored recurrence series: an interval count and unit, a schedule, a reveal lead
 * in days, and optional calendar anchors, each of which may be null.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.WeekOfMonth
import kotlinx.datetime.DayOfWeek

// A series' recurrence schedule plus its optional calendar anchor fields.
data class SeriesEntity(
    val id: String,
    val listId: String,
    val intervalCount: Long,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Long,
    val weekdays: String?,
    val weekOfMonth: WeekOfMonth?,
    val monthWeekday: DayOfWeek?,
) {
    /**
     * Only these four columns need converters; weekdays stays a raw nullable String and the
     * numeric fields are Long.
     */
    class Adapter(
        val intervalUnitAdapter: ColumnAdapter<IntervalUnit, String>,
        val scheduleAdapter: ColumnAdapter<Schedule, String>,
        val weekOfMonthAdapter: ColumnAdapter<WeekOfMonth, String>,
        val monthWeekdayAdapter: ColumnAdapter<DayOfWeek, String>,
    )
}
