/*
 * Describes one change to a to-do item or subitem, sent as a serializable request body with ids
 * plus optional full payloads or JSON patches.
 */
package com.cynoro.client.core.network.dto

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * completedOn uses LocalDateSerializer, so it is encoded as an ISO date string.
 */
@Serializable
data class ChangeRequestBody(
    val kind: ChangeKind,
    val listId: String,
    val todoItemId: String,
    val subitemId: String? = null,
    val changedAt: String? = null,
    val todoItem: CreateTodoItemRequestBody? = null,
    val todoItemPatch: JsonObject? = null,
    @Serializable(with = LocalDateSerializer::class)
    val completedOn: LocalDate? = null,
    val subitem: CreateSubitemRequestBody? = null,
    val subitemPatch: JsonObject? = null,
)
