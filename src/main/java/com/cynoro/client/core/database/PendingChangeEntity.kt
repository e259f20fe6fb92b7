package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.time.Instant

public data class PendingChangeEntity(
    public val seq: Long,
    public val todoItemId: String,
    public val subitemId: String?,
    public val kind: String,
    public val fieldKey: String?,
    public val payload: String,
    public val changedAt: Instant,
    public val notBefore: Instant?,
) {
    /**
     * Converts both Instant columns to and from their stored string form.
     */
    public class Adapter(
        public val changedAtAdapter: ColumnAdapter<Instant, String>,
        public val notBeforeAdapter: ColumnAdapter<Instant, String>,
    )
}
