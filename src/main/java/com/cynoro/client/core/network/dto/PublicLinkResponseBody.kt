/*
 * Serializable response body carrying a public link's token and URL.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PublicLinkResponseBody(val token: String, val url: String)
