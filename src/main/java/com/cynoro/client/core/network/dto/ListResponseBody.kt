/*
 * Carries one list as decoded from a network response, together with the caller's membership id
 * and role in that list.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * When kotlinx.serialization decodes this, any field with a default may be absent from the input,
 * so a missing colour becomes "indigo".
 */
@Serializable
data class ListResponseBody(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val colour: String = "indigo",
    val membershipId: String,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant,
    val memberCount: Int? = null,
    val showOnHome: Boolean = true,
    val frozen: Boolean = false,
    val ownerName: String? = null,
    val pictogram: String? = null
)
