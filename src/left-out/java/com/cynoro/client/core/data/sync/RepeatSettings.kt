package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.serialization.Serializable

/**
 * The series configuration of a recurring item.
 * Every field is required.
 */
@Serializable
data class RepeatSettings(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
)
