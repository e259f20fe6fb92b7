package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class SubitemEntity(
  public val id: String,
  public val todoItemId: String,
  public val title: String,
  public val done: Boolean,
  public val orderingKey: String,
  public val createdAt: Instant,
  public val updatedAt: Instant,
) {
  /**
   * Converts the Instant timestamp columns to and from their stored String form.
   */
  public class Adapter(
    public val createdAtAdapter: ColumnAdapter<Instant, String>,
    public val updatedAtAdapter: ColumnAdapter<Instant, String>,
  )
}
