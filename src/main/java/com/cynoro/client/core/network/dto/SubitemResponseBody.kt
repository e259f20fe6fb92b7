package com.cynoro.client.core.network.dto

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys, so renaming one changes the wire format.
 */
@Serializable
data class SubitemResponseBody(
    val id: String,
    val todoItemId: String,
    val title: String,
    val done: Boolean,
    val orderingKey: String,
    val createdAt: Instant,
    val updatedAt: Instant
)
