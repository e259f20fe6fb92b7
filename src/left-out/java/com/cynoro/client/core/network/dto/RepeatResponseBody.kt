/*
 * Carries a series id with its repeat interval, schedule and reveal lead days as one
 * kotlinx.serialization object; IntervalUnit and Schedule must also be serializable.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.serialization.Serializable

@Serializable
data class RepeatResponseBody(
    val seriesId: String,
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int
)
