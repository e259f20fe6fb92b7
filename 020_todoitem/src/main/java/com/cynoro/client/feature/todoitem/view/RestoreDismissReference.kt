package com.cynoro.client.feature.todoitem.view

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [TodoItemViewViewModel.onRestoreDismiss]. */
private class RestoreDismissReference(boundReceiver: Any) : FunctionReferenceImpl(
    0, boundReceiver, TodoItemViewViewModel::class.java, "onRestoreDismiss", "onRestoreDismiss()V", 0,
), () -> Unit {
    override fun invoke() {
        (receiver as TodoItemViewViewModel).onRestoreDismiss()
    }
}
