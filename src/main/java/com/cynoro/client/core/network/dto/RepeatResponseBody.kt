/*
 * Holds one repeat series' interval, schedule, reveal lead days and optional weekday rules as a
 * kotlinx.serialization data class.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.Serializable

/**
 * Input may omit weekdays and nthWeekday, because both have defaults; every other field must be
 * present.
 */
@Serializable
data class RepeatResponseBody(
    val seriesId: String,
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
    val weekdays: List<DayOfWeek> = emptyList(),
    val nthWeekday: NthWeekdayBody? = null,
)
