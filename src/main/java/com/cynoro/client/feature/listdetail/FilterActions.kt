package com.cynoro.client.feature.listdetail

import com.cynoro.client.core.model.TodoItemFilter

/** Callbacks for the item filter, delivered as a single bundle. */
internal class FilterActions(
    val onToggle: () -> Unit,
    val onChange: (TodoItemFilter) -> Unit,
)
