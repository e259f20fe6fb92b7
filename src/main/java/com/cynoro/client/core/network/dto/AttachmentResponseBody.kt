package com.cynoro.client.core.network.dto

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * sizeBytes is Long so files past the Int range still fit.
 */
@Serializable
data class AttachmentResponseBody(
    val id: String,
    val todoItemId: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val createdAt: Instant,
)
