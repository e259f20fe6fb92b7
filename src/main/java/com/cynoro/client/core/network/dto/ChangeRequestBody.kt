package com.cynoro.client.core.network.dto

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A single change sent to the server, described by [kind]. [kind], [listId]
 * and [todoItemId] are always present; the optional fields carry the rest of
 * the change's payload.
 *
 * [todoItemPatch]/[subitemPatch] are kept as raw [JsonObject]s.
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
    @Serializable(LocalDateSerializer::class)
    val completedOn: LocalDate? = null,
    val targetListId: String? = null,
    val subitem: CreateSubitemRequestBody? = null,
    val subitemPatch: JsonObject? = null,
)
