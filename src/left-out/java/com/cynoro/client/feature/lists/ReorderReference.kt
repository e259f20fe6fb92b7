package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.TodoList
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

private class ReorderReference(receiver: Any?) :
    FunctionReferenceImpl(
        3,
        receiver,
        ListsViewModel::class.java,
        "onReorder",
        "onReorder(Lcom/cynoro/client/core/model/TodoList;Lcom/cynoro/client/core/model/TodoList;" +
            "Lcom/cynoro/client/core/model/TodoList;)V",
        0,
    ),
    Function3<TodoList, TodoList?, TodoList?, Unit> {
    /**
     * The second and third lists may be null, and they are passed through unchanged.
     */
    override fun invoke(
        p0: TodoList,
        p1: TodoList?,
        p2: TodoList?,
    ) = (receiver as ListsViewModel).onReorder(p0, p1, p2)
}
