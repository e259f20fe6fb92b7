/*
 * Serializable data holder pairing an interval count and unit with a schedule and a lead of days.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.serialization.Serializable

@Serializable
data class RepeatBody(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
)
