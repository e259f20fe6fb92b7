package com.cynoro.client.core.model

import kotlinx.datetime.DayOfWeek

/** A weekday within a given week of the month. */
data class NthWeekday(val week: WeekOfMonth, val weekday: DayOfWeek)
