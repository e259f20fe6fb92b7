package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class AttachmentEntity(
  public val id: String,
  public val todoItemId: String,
  public val fileName: String,
  public val contentType: String,
  public val sizeBytes: Long,
  public val createdAt: Instant,
) {
  /**
   * Only createdAt is adapted, between Instant and a String column.
   */
  public class Adapter(
    public val createdAtAdapter: ColumnAdapter<Instant, String>,
  )
}
