/*
 * Serializable user record with id, email and display name; avatarVersion defaults to null, so
 * input may omit it.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MeResponseBody(
    val id: String,
    val email: String,
    val displayName: String,
    val avatarVersion: Long? = null,
)
