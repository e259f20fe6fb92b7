package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncChangesResponseBody(
    val results: List<ChangeResultBody>,
    val todoItems: List<TodoItemResponseBody> = emptyList(),
    val subitems: List<SubitemResponseBody> = emptyList()
)
