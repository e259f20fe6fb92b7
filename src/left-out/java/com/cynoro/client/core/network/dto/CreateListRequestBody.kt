/*
 * Serializable request body holding a new list's name and emoji icon.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateListRequestBody(val name: String, val emojiIcon: String)
