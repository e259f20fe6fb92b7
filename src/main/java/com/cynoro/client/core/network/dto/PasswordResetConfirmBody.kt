package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/** Password reset confirmation: email, reset code and the new password. */
@Serializable
data class PasswordResetConfirmBody(
    val email: String,
    val code: String,
    val newPassword: String,
)
