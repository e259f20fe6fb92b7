/*
 * Serializable result for one change, identified by index; code defaults to null when absent.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangeResultBody(
    val index: Int,
    val status: ChangeStatus,
    val code: String? = null
)
