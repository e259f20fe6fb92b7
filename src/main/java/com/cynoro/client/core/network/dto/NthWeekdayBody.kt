package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.WeekOfMonth
import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.Serializable

/** `{ "week": …, "weekday": … }`, both serialized by enum name. */
@Serializable
data class NthWeekdayBody(val week: WeekOfMonth, val weekday: DayOfWeek)
