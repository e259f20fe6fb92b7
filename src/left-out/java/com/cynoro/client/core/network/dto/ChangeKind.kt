package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Constants serialize by their names, so renaming one changes its wire value.
 */
@Serializable
enum class ChangeKind {
    CREATE_TODO_ITEM,
    UPDATE_TODO_ITEM,
    ARCHIVE_TODO_ITEM,
    DELETE_TODO_ITEM,
    CREATE_SUBITEM,
    UPDATE_SUBITEM,
    DELETE_SUBITEM,
}
