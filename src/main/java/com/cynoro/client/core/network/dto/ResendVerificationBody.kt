/*
 * Serializable payload carrying a required email and password, neither with defaults.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResendVerificationBody(
    val email: String,
    val password: String,
)
