/*
 * Wraps one view model as a no-argument function; each invocation forwards to its restore-confirm
 * handler.
 */
package com.cynoro.client.feature.todoitem.view

/** Bound reference to [TodoItemViewViewModel.onRestoreConfirm]. */
private class RestoreConfirmReference(private val viewModel: TodoItemViewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onRestoreConfirm()
    }
}
