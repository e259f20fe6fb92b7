/*
 * Represents one stored membership row as an immutable value, with converters for its non-text
 * columns.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

// A user's membership in a list.
data class MembershipEntity(
    val id: String,
    val userId: String,
    val listId: String,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant,
    val showOnHome: Boolean,
) {
    /**
     * Bundles the converters that map role and updatedAt to and from String columns.
     */
    class Adapter(
        val roleAdapter: ColumnAdapter<Role, String>,
        val updatedAtAdapter: ColumnAdapter<Instant, String>,
    )
}
