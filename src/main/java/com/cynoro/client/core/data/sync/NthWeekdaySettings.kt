/*
 * Pairs a week of the month with a weekday as one kotlinx-serializable data class.
 */
package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.WeekOfMonth
import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.Serializable

@Serializable
data class NthWeekdaySettings(
    val week: WeekOfMonth,
    val weekday: DayOfWeek,
)
