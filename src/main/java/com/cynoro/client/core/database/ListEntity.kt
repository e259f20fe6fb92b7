/*
 * Holds one list row. Only updatedAt needs an adapter, and it is stored as a String column;
 * memberCount, ownerName and pictogram may be null.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class ListEntity(
  public val id: String,
  public val name: String,
  public val emojiIcon: String,
  public val updatedAt: Instant,
  public val colour: String,
  public val memberCount: Long?,
  public val frozen: Boolean,
  public val ownerName: String?,
  public val pictogram: String?,
) {
  public class Adapter(
    public val updatedAtAdapter: ColumnAdapter<Instant, String>,
  )
}
