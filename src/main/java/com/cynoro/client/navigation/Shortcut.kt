package com.cynoro.client.navigation

/**
 * The closed set of actions a keyboard shortcut can trigger.
 */
sealed interface Shortcut {
    /** Create a new todo item. */
    data object NewTodoItem : Shortcut

    /** Create a new list. */
    data object NewList : Shortcut

    /** Open the bookmark with the given number. */
    data class OpenBookmark(val number: Int) : Shortcut

    /** Open Settings. */
    data object Settings : Shortcut

    /** Close the open panel. */
    data object ClosePanel : Shortcut
}
