/*
 * Serializable holder for a single string, encoded under the key message.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponseBody(
    val message: String,
)
