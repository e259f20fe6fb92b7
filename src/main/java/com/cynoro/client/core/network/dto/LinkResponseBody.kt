/*
 * Serializable response payload holding a single url string, decoded with kotlinx.serialization.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LinkResponseBody(val url: String)
