package com.cynoro.client.feature.todoitem.view

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [TodoItemViewViewModel.onDeleteConfirm]. */
private class DeleteConfirmReference(boundReceiver: Any) : FunctionReferenceImpl(
    0, boundReceiver, TodoItemViewViewModel::class.java, "onDeleteConfirm", "onDeleteConfirm()V", 0,
), () -> Unit {
    override fun invoke() {
        (receiver as TodoItemViewViewModel).onDeleteConfirm()
    }
}
