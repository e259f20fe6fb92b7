/*
 * Serializable storage usage summary: used and quota byte counts, with per-list and
 * largest-attachment entries.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * When lists or largest are missing from the payload, decoding fills them with empty lists.
 */
@Serializable
data class StorageResponseBody(
    val usedBytes: Long,
    val quotaBytes: Long,
    val lists: List<ListStorageResponseBody> = emptyList(),
    val largest: List<LargeAttachmentResponseBody> = emptyList()
)
