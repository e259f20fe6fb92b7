package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

// Mutable metadata on an existing list.
@Serializable
data class UpdateListRequestBody(
    val orderingKey: String? = null,
    val name: String? = null,
    val emojiIcon: String? = null
)
