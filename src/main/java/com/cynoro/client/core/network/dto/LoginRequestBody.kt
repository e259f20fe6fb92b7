package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Inhaltliche Form des Login-Anfragekörpers: E-Mail und Passwort.
 */
@Serializable
internal data class LoginRequestBody(
    val email: String,
    val password: String,
)
