package com.cynoro.client.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.WeekOfMonth

import kotlinx.datetime.DayOfWeek

public class SeriesQueries(
  driver: SqlDriver,
  private val SeriesEntityAdapter: SeriesEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0..8 in SELECT order. The first six use !! because the mapper
   * takes them as non-null, while weekOfMonth and monthWeekday are decoded only when their column
   * is not null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    listId: String,
    intervalCount: Long,
    intervalUnit: IntervalUnit,
    schedule: Schedule,
    revealLeadDays: Long,
    weekdays: String?,
    weekOfMonth: WeekOfMonth?,
    monthWeekday: DayOfWeek?,
  ) -> T): Query<T> = Query(-1203540034, arrayOf("SeriesEntity"), driver, "Series.sq",
      "selectAll",
      """
  |SELECT SeriesEntity.id, SeriesEntity.listId, SeriesEntity.intervalCount, SeriesEntity.intervalUnit, SeriesEntity.schedule, SeriesEntity.revealLeadDays, SeriesEntity.weekdays, SeriesEntity.weekOfMonth, SeriesEntity.monthWeekday
  |FROM SeriesEntity
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      SeriesEntityAdapter.intervalUnitAdapter.decode(cursor.getString(3)!!),
      SeriesEntityAdapter.scheduleAdapter.decode(cursor.getString(4)!!),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7)?.let { SeriesEntityAdapter.weekOfMonthAdapter.decode(it) },
      cursor.getString(8)?.let { SeriesEntityAdapter.monthWeekdayAdapter.decode(it) }
    )
  }

  public fun selectAll(): Query<SeriesEntity> = selectAll { id, listId, intervalCount, intervalUnit,
      schedule, revealLeadDays, weekdays, weekOfMonth, monthWeekday ->
    SeriesEntity(
      id,
      listId,
      intervalCount,
      intervalUnit,
      schedule,
      revealLeadDays,
      weekdays,
      weekOfMonth,
      monthWeekday
    )
  }

  public fun insertOrReplace(
    id: String,
    listId: String,
    intervalCount: Long,
    intervalUnit: IntervalUnit,
    schedule: Schedule,
    revealLeadDays: Long,
    weekdays: String?,
    weekOfMonth: WeekOfMonth?,
    monthWeekday: DayOfWeek?,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, a uniqueness conflict makes SQLite delete the old row and insert
    // this one in its place.
    val result = driver.execute(-601675119, """
        |INSERT OR REPLACE INTO SeriesEntity (
        |    id, listId, intervalCount, intervalUnit, schedule, revealLeadDays, weekdays, weekOfMonth, monthWeekday
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, listId)
          bindLong(2, intervalCount)
          bindString(3, SeriesEntityAdapter.intervalUnitAdapter.encode(intervalUnit))
          bindString(4, SeriesEntityAdapter.scheduleAdapter.encode(schedule))
          bindLong(5, revealLeadDays)
          bindString(6, weekdays)
          // Null values are bound as SQL NULL and never reach the adapter.
          bindString(7, weekOfMonth?.let { SeriesEntityAdapter.weekOfMonthAdapter.encode(it) })
          bindString(8, monthWeekday?.let { SeriesEntityAdapter.monthWeekdayAdapter.encode(it) })
        }
    notifyQueries(-601675119) { emit ->
      emit("SeriesEntity")
    }
    return result
  }

  public fun moveToList(listId: String, id: String): QueryResult<Long> {
    val result = driver.execute(1443874641, """UPDATE SeriesEntity SET listId = ? WHERE id = (SELECT seriesId FROM TodoItemEntity WHERE id = ?)""",
        2) {
          bindString(0, listId)
          bindString(1, id)
        }
    notifyQueries(1443874641) { emit ->
      emit("SeriesEntity")
    }
    return result
  }

  /**
   * Eliminar todas las series que ya no tienen ningún item vinculado.
   */
  public fun deleteWithoutTodoItem(): QueryResult<Long> {
    // The IS NOT NULL filter matters: if the NOT IN list held a NULL, the condition would never be
    // true and nothing would be deleted.
    val result = driver.execute(1769271151, """
        |DELETE FROM SeriesEntity
        |WHERE id NOT IN (SELECT seriesId FROM TodoItemEntity WHERE seriesId IS NOT NULL)
        """.trimMargin(), 0)
    notifyQueries(1769271151) { emit ->
      emit("SeriesEntity")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(153726127, """DELETE FROM SeriesEntity""", 0)
    notifyQueries(153726127) { emit ->
      emit("SeriesEntity")
    }
    return result
  }
}
