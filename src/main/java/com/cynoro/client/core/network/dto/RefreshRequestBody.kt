/*
 * Serializable body carrying one token string, encoded under the key refreshToken.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequestBody(
    val refreshToken: String,
)
