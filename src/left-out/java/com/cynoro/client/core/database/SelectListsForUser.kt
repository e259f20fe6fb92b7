/*
 * Row type holding an id, name, emoji icon, Role, ordering key and last-update Instant.
 */
package com.cynoro.client.core.database

import com.cynoro.client.core.model.Role
import kotlin.time.Instant

data class SelectListsForUser(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant
)
