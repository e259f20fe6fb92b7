/*
 * Wraps one view model as a no-argument function; each invocation forwards to its delete-confirm
 * handler.
 */
package com.cynoro.client.feature.todoitem.view

/** Bound reference to [TodoItemViewViewModel.onDeleteConfirm]. */
private class DeleteConfirmReference(private val viewModel: TodoItemViewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onDeleteConfirm()
    }
}
