/*
 * Carries an email and a Role as a kotlinx-serializable request body.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class InviteRequestBody(
    val email: String,
    val role: Role,
)
