/*
 * Wraps one view model as a no-argument function; each invocation forwards to its delete-dismiss
 * handler.
 */
package com.cynoro.client.feature.todoitem.view

/** Bound reference to [TodoItemViewViewModel.onDeleteDismiss]. */
private class DeleteDismissReference(private val viewModel: TodoItemViewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onDeleteDismiss()
    }
}
