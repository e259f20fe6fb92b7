/*
 * Pairs the access and refresh token as one serializable value.
 */
package com.cynoro.client.core.network.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
)
