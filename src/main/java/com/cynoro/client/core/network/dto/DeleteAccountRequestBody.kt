/*
 * Holds the password sent with an account-deletion request, serialized by kotlinx.serialization.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequestBody(
    val password: String,
)
