/*
 * Row model for a membership linking a user and a list, with a role and ordering key; the nested
 * Adapter maps role and updatedAt to stored strings.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

public data class MembershipEntity(
    public val id: String,
    public val userId: String,
    public val listId: String,
    public val role: Role,
    public val orderingKey: String,
    public val updatedAt: Instant,
) {
    public class Adapter(
        public val roleAdapter: ColumnAdapter<Role, String>,
        public val updatedAtAdapter: ColumnAdapter<Instant, String>,
    )
}
