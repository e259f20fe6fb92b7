/*
 * Serializable body wrapping one required map from string keys to string values.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotRequestBody(
    val lists: Map<String, String>,
)
