/*
 * Request body for creating a list; colour and pictogram may be null, and showOnHome defaults to
 * true.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateListRequestBody(
    val name: String,
    val emojiIcon: String,
    val colour: String? = null,
    val showOnHome: Boolean = true,
    val pictogram: String? = null,
)
