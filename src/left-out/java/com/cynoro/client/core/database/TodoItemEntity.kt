/*
 * Holds one to-do row as typed values; its nested Adapter bundles the String ColumnAdapters for
 * the row's date, time, priority and timestamp fields.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Priority
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Data-class equality covers all fifteen fields, so copies that differ only in updatedAt are
 * unequal.
 */
public data class TodoItemEntity(
  public val id: String,
  public val listId: String,
  public val title: String,
  public val description: String?,
  public val dueDate: LocalDate?,
  public val dueTime: LocalTime?,
  public val priority: Priority?,
  public val orderingKey: String,
  public val assigneeId: String?,
  public val assigneeName: String?,
  public val seriesId: String?,
  public val revealDate: LocalDate?,
  public val createdAt: Instant,
  public val updatedAt: Instant,
  public val assigneeAvatarVersion: Long?,
) {
  /**
   * Six fields need String conversion; dueDate and revealDate take separate LocalDate adapters,
   * and the other fields are plain String or Long.
   */
  public class Adapter(
    public val dueDateAdapter: ColumnAdapter<LocalDate, String>,
    public val dueTimeAdapter: ColumnAdapter<LocalTime, String>,
    public val priorityAdapter: ColumnAdapter<Priority, String>,
    public val revealDateAdapter: ColumnAdapter<LocalDate, String>,
    public val createdAtAdapter: ColumnAdapter<Instant, String>,
    public val updatedAtAdapter: ColumnAdapter<Instant, String>,
  )
}
