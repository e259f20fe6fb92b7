package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.Serializable

/**
 * Правило повтора.
 */
@Serializable
data class RepeatBody(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
    val weekdays: List<DayOfWeek> = emptyList(),
    val nthWeekday: NthWeekdayBody? = null,
)
