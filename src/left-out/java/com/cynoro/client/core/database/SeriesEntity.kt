/*
 * Row type for a repeating series tied to a list by listId; its nested Adapter holds the
 * ColumnAdapters that store IntervalUnit and Schedule as strings.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule

data class SeriesEntity(
    val id: String,
    val listId: String,
    val intervalCount: Long,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Long
) {
    class Adapter(
        val intervalUnitAdapter: ColumnAdapter<IntervalUnit, String>,
        val scheduleAdapter: ColumnAdapter<Schedule, String>
    )
}
