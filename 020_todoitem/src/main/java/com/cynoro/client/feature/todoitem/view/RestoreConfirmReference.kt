package com.cynoro.client.feature.todoitem.view

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [TodoItemViewViewModel.onRestoreConfirm]. */
private class RestoreConfirmReference(boundReceiver: Any) : FunctionReferenceImpl(
    0, boundReceiver, TodoItemViewViewModel::class.java, "onRestoreConfirm", "onRestoreConfirm()V", 0,
), () -> Unit {
    override fun invoke() {
        (receiver as TodoItemViewViewModel).onRestoreConfirm()
    }
}
