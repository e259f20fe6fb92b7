package com.cynoro.client.core.network

/**
 * Network configuration: the single backend base URL every request from a client is anchored to.
 *
 * The origin is injected rather than hard-coded and handed to the factories in this package.
 *
 * Public endpoints must never carry an `Authorization` header — see [createPublicHttpClient].
 */
data class NetworkConfig(
    val apiBaseUrl: String,
)
