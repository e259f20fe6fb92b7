/*
 * Serializable request body whose only field is the target list ID string.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoveTodoItemRequestBody(val targetListId: String)
