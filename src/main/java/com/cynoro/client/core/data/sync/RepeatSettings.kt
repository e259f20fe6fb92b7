/*
 * Serializable repeat settings: an interval count and unit, a schedule, reveal lead days, and
 * optional weekday settings.
 */
package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input without weekdays or nthWeekday.
 */
@Serializable
data class RepeatSettings(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
    val weekdays: List<DayOfWeek> = emptyList(),
    val nthWeekday: NthWeekdaySettings? = null,
)
