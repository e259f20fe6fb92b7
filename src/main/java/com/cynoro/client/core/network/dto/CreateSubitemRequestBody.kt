package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * A new subitem; [subitemId] is the id the client made for it.
 */
@Serializable
data class CreateSubitemRequestBody(
    val title: String,
    val subitemId: String? = null,
)
