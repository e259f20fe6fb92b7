/*
 * Wraps one view model as a no-argument function; each invocation forwards to its restore-dismiss
 * handler.
 */
package com.cynoro.client.feature.todoitem.view

/** Bound reference to [TodoItemViewViewModel.onRestoreDismiss]. */
private class RestoreDismissReference(private val viewModel: TodoItemViewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onRestoreDismiss()
    }
}
