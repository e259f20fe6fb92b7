package com.cynoro.client.core.data.home

import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoList
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.model.sortedForHome

import kotlinx.datetime.LocalDate

/**
 * The single place the Home screen's visible todo set is decided.
 */
fun homeTodoItems(
    items: List<TodoItem>,
    lists: List<TodoList>,
    me: UserId,
    mode: HomeSortMode,
    mineOnly: Boolean,
    today: LocalDate,
    weights: UrgencyWeights,
): List<TodoItem> {
    // If two lists share an id, the later one wins.
    val listsById = lists.associateBy { it.id }
    // An item whose list is missing from lists stays visible, because only showOnHome == false
    // excludes it.
    val visible = items
        .filterNot { it.isHiddenOn(today) }
        .filter { listsById[it.listId]?.showOnHome != false }
    val inView = if (mineOnly) visible.filter { it.isMine(me, listsById[it.listId]) } else visible
    return inView.sortedForHome(mode, today, weights)
}
