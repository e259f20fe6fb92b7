/*
 * Serializable record of a list's id, name, emoji icon and byte count as a Long.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ListStorageResponseBody(
    val listId: String,
    val name: String,
    val emojiIcon: String,
    val bytes: Long,
)
