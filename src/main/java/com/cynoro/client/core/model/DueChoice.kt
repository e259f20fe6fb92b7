package com.cynoro.client.core.model

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** The due-date windows a filter can pick; the NEXT_* windows run from today to today + n days. */
enum class DueChoice(private val days: Int = 0) {
    OVERDUE,
    TODAY,
    NEXT_3_DAYS(3),
    NEXT_7_DAYS(7),
    NEXT_14_DAYS(14),
    NEXT_30_DAYS(30),
    NO_DUE_DATE,
    ;

    fun matches(dueDate: LocalDate?, today: LocalDate): Boolean = when (this) {
        NO_DUE_DATE -> dueDate == null
        OVERDUE -> dueDate != null && dueDate < today
        TODAY -> dueDate == today
        else -> dueDate != null && dueDate >= today && dueDate <= today.plus(DatePeriod(days = days))
    }
}
