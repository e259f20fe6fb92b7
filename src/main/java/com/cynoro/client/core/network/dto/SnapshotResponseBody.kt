package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotResponseBody(
    val lists: List<ListResponseBody>,
    val todoItems: List<ListTodoItemsBody> = emptyList(),
    val invites: List<InviteResponseBody> = emptyList(),
    val preferences: PreferencesResponseBody
)
