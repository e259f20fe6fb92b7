/*
 * Carries one query row that combines list fields with membership fields such as role, ordering
 * key and update time; memberCount and ownerName may be null.
 */
package com.cynoro.client.core.database

import com.cynoro.client.core.model.Role
import kotlin.time.Instant

data class SelectListsForUser(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val pictogram: String?,
    val colour: String,
    val memberCount: Long?,
    val showOnHome: Boolean,
    val frozen: Boolean,
    val ownerName: String?,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant,
)
