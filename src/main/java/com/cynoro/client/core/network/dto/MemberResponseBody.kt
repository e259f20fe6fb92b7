/*
 * Serializable member record pairing a user's id, name and email with a Role; avatarVersion is
 * optional and defaults to null when absent.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class MemberResponseBody(
    val userId: String,
    val displayName: String,
    val email: String,
    val role: Role,
    val avatarVersion: Long? = null,
)
