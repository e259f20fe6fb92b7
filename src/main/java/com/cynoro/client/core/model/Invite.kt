/*
 * Holds one list invitation: the list's name and icon, the invitee's email, the granted role, an
 * optional inviter name and an expiry instant.
 */
package com.cynoro.client.core.model

import kotlin.time.Instant

data class Invite(
    val id: String,
    val listId: ListId,
    val listName: String,
    val listEmojiIcon: String,
    val email: String,
    val role: Role,
    val inviterName: String?,
    val expiresAt: Instant
)
