/*
 * Serializable version payload; a missing latestVersion field decodes as null.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VersionResponseBody(
    val minVersion: String,
    val latestVersion: String? = null,
    val downloadUrl: String,
)
