package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Body of a password reset request.
 */
@Serializable
data class PasswordResetRequestBody(val email: String)
