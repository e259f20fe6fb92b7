package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Current user's profile. [avatarVersion] and [premium] are optional and default to null.
 */
@Serializable
data class MeResponseBody(
    val id: String,
    val email: String,
    val displayName: String,
    val avatarVersion: Long? = null,
    val premium: PremiumStatusBody? = null,
)
