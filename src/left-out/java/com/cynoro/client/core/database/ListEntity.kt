package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

/** Cached row of a list. */
public data class ListEntity(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val updatedAt: Instant,
) {
    /** Column adapter for the update timestamp column. */
    public class Adapter(
        val updatedAtAdapter: ColumnAdapter<Instant, String>,
    )
}
