/*
 * Runs SQL against the SeriesEntity table through a SqlDriver: it reads rows into caller-built
 * values, upserts one row and deletes rows. IntervalUnit and Schedule columns pass through the
 * injected SeriesEntity.Adapter when written and when read, so both directions depend on the same
 * adapter. Each write notifies listeners of SeriesEntity.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule

class SeriesQueries(
    driver: SqlDriver,
    private val SeriesEntityAdapter: SeriesEntity.Adapter
) : TransacterImpl(driver) {
    /**
     * Reads columns by position 0–5 in SELECT order; the !! asserts that no column is null, and
     * columns 3 and 4 are decoded from strings by the adapter.
     */
    fun <T : Any> selectAll(mapper: (
        id: String,
        listId: String,
        intervalCount: Long,
        intervalUnit: IntervalUnit,
        schedule: Schedule,
        revealLeadDays: Long
    ) -> T): Query<T> = Query(-1203540034, arrayOf("SeriesEntity"), driver, "Series.sq", "selectAll", """
    |SELECT SeriesEntity.id, SeriesEntity.listId, SeriesEntity.intervalCount, SeriesEntity.intervalUnit, SeriesEntity.schedule, SeriesEntity.revealLeadDays
    |FROM SeriesEntity
    """.trimMargin()) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getLong(2)!!,
        SeriesEntityAdapter.intervalUnitAdapter.decode(cursor.getString(3)!!),
        SeriesEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
        cursor.getLong(5)!!
      )
    }

    fun selectAll(): Query<SeriesEntity> = selectAll { id, listId, intervalCount, intervalUnit, schedule, revealLeadDays ->
      SeriesEntity(
        id,
        listId,
        intervalCount,
        intervalUnit,
        schedule,
        revealLeadDays
      )
    }

    fun insertOrReplace(
        id: String,
        listId: String,
        intervalCount: Long,
        intervalUnit: IntervalUnit,
        schedule: Schedule,
        revealLeadDays: Long,
    ): QueryResult<Long> {
      val result = driver.execute(-601675119, """
          |INSERT OR REPLACE INTO SeriesEntity (id, listId, intervalCount, intervalUnit, schedule, revealLeadDays)
          |VALUES (?, ?, ?, ?, ?, ?)
          """.trimMargin(), 6) {
            // Indexes start at 0 and rise by one per bind, so the binding order must match the six
            // placeholders.
            var parameterIndex = 0
            bindString(parameterIndex++, id)
            bindString(parameterIndex++, listId)
            bindLong(parameterIndex++, intervalCount)
            bindString(parameterIndex++, SeriesEntityAdapter.intervalUnitAdapter.encode(intervalUnit))
            bindString(parameterIndex++, SeriesEntityAdapter.scheduleAdapter.encode(schedule))
            bindLong(parameterIndex++, revealLeadDays)
          }
      // Tells queries listening on SeriesEntity that the table changed.
      notifyQueries(-601675119) { emit ->
        emit("SeriesEntity")
      }
      return result
    }

    fun deleteWithoutTodoItem(): QueryResult<Long> {
      val result = driver.execute(1769271151, """
          |DELETE FROM SeriesEntity
          |WHERE id NOT IN (SELECT seriesId FROM TodoItemEntity WHERE seriesId IS NOT NULL)
          """.trimMargin(), 0)
      notifyQueries(1769271151) { emit ->
        emit("SeriesEntity")
      }
      return result
    }

    fun deleteAll(): QueryResult<Long> {
      val result = driver.execute(153726127, """DELETE FROM SeriesEntity""", 0)
      notifyQueries(153726127) { emit ->
        emit("SeriesEntity")
      }
      return result
    }
}
