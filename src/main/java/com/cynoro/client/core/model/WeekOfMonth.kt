package com.cynoro.client.core.model

/**
 * The week of the month a monthly recurrence falls in ("every 2nd Mon");
 * [LAST] is the last such week of the month.
 */
enum class WeekOfMonth { FIRST, SECOND, THIRD, FOURTH, LAST }
