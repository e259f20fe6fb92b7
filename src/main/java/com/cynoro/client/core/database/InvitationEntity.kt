package com.cynoro.client.core.database

import app.cash.sqldelight.ColumnAdapter
import com.cynoro.client.core.model.Role
import kotlin.time.Instant

/** Cached row of a pending list invitation. */
public data class InvitationEntity(
    val id: String,
    val listId: String,
    val listName: String,
    val listEmojiIcon: String,
    val email: String,
    val role: Role,
    val inviterName: String?,
    val expiresAt: Instant,
) {
    /** Column adapters for the role and expiry columns. */
    public class Adapter(
        val roleAdapter: ColumnAdapter<Role, String>,
        val expiresAtAdapter: ColumnAdapter<Instant, String>,
    )
}
