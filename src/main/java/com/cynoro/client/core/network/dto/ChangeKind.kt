package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/** Wire change-kind discriminator; serialises as the SCREAMING_SNAKE_CASE name used by the API. */
@Serializable
enum class ChangeKind {
    /**
     * No SerialName is set, so renaming a constant changes its wire value.
     */
    CREATE_TODO_ITEM,
    UPDATE_TODO_ITEM,
    ARCHIVE_TODO_ITEM,
    DELETE_TODO_ITEM,
    MOVE_TODO_ITEM,
    CREATE_SUBITEM,
    UPDATE_SUBITEM,
    DELETE_SUBITEM,
}
