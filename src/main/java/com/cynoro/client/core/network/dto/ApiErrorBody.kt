package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Wire shape of an API error response.
 */
@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String,
    val details: Map<String, JsonElement>? = null,
)
