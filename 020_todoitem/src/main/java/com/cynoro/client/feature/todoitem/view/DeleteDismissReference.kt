package com.cynoro.client.feature.todoitem.view

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [TodoItemViewViewModel.onDeleteDismiss]. */
private class DeleteDismissReference(boundReceiver: Any) : FunctionReferenceImpl(
    0, boundReceiver, TodoItemViewViewModel::class.java, "onDeleteDismiss", "onDeleteDismiss()V", 0,
), () -> Unit {
    override fun invoke() {
        (receiver as TodoItemViewViewModel).onDeleteDismiss()
    }
}
