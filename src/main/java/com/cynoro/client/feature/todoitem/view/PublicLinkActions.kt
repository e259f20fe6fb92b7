package com.cynoro.client.feature.todoitem.view

// Actions for an item's public link.
class PublicLinkActions(
    val create: () -> Unit,
    val copy: () -> Unit,
    val revoke: () -> Unit,
)
