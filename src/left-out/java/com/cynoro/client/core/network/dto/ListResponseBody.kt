package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Inhaltliche Form eines Listeneintrags in einer Serverantwort: eine Liste samt der
 * Mitgliedschaft ([membershipId], [role]) des aufrufenden Nutzers.
 */
@Serializable
internal data class ListResponseBody(
    val id: String,
    val name: String,
    val emojiIcon: String,
    val membershipId: String,
    val role: Role,
    val orderingKey: String,
    val updatedAt: Instant,
)
