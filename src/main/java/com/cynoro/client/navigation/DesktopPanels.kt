package com.cynoro.client.navigation

import com.cynoro.client.feature.todoitem.panel.TodoItemPanelState

/**
 * Lists and home each get their own panel state, so neither affects the other.
 */
internal class DesktopPanels {
    val lists = TodoItemPanelState()
    val home = TodoItemPanelState()
}
