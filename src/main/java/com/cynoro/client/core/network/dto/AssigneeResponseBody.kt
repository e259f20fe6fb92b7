/*
 * Serializable assignee payload; avatarVersion falls back to null when the JSON omits it.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AssigneeResponseBody(
    val userId: String,
    val displayName: String,
    val avatarVersion: Long? = null,
)
