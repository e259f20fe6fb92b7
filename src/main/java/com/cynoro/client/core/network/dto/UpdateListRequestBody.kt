/*
 * Serializable request body holding optional values for a list's ordering key, name, icons, colour
 * and home visibility.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so callers can fill in any subset.
 */
@Serializable
data class UpdateListRequestBody(
    val orderingKey: String? = null,
    val name: String? = null,
    val emojiIcon: String? = null,
    val colour: String? = null,
    val showOnHome: Boolean? = null,
    val pictogram: String? = null,
)
