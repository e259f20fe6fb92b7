/*
 * Serializable data holder for an email, password and display name, each a required non-null
 * string.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequestBody(
    val email: String,
    val password: String,
    val displayName: String,
)
