package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A pending invitation to a list; [inviterName] may be missing.
 */
@Serializable
data class InviteResponseBody(
    val id: String,
    val listId: String,
    val listName: String,
    val listEmojiIcon: String,
    val email: String,
    val role: Role,
    val inviterName: String? = null,
    val expiresAt: Instant,
)
