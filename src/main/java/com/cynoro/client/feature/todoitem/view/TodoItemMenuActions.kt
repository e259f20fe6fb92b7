package com.cynoro.client.feature.todoitem.view

/**
 * The item menu's actions, grouped as one parameter.
 */
internal class TodoItemMenuActions(
    val move: () -> Unit,
    val duplicate: () -> Unit,
    val delete: () -> Unit,
)
