package com.cynoro.client.core.designsystem.component

/**
 * Drop state of a bookmark mark while something is dragged over it.
 */
enum class BookmarkDrop {
    None,
    Accepts,
    Hovered,
}
