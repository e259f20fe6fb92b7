package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.TodoList

/**
 * Callback bundle for the bookmark actions.
 *
 * Stateless: the caller owns what `onOpen` actually does and how
 * `onReorder` is wired up.
 *
 * @param onOpen Fired when a list is opened.
 * @param onOpenInvitations Fired when the invitations are opened.
 * @param onCreate Fired when a new list is requested.
 * @param onReorder Fired when a bookmark is moved; the caller owns persistence.
 */
public class BookmarkActions(
    public val onOpen: (TodoList) -> Unit = {},
    public val onOpenInvitations: () -> Unit = {},
    public val onCreate: () -> Unit = {},
    public val onReorder: (TodoList, TodoList?, TodoList?) -> Unit = { _, _, _ -> },
)
