package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * The todo items of one list, identified by [listId], together with its [hash].
 */
@Serializable
data class ListTodoItemsBody(
    val listId: String,
    val hash: String,
    val items: List<SnapshotTodoItemBody>,
)
