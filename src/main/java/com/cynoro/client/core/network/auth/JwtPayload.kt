/*
 * Carries the JWT subject and the expiry in Unix seconds; each is null when its claim is missing.
 */
package com.cynoro.client.core.network.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class JwtPayload(
    @SerialName("sub") val subject: String? = null,
    @SerialName("exp") val expiresAtEpochSeconds: Long? = null,
)
