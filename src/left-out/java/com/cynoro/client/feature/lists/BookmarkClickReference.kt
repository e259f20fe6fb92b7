package com.cynoro.client.feature.lists

import com.cynoro.client.core.model.TodoList
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onBookmarkClick; the name and JVM signature strings must match that method
 * exactly.
 */
private class BookmarkClickReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        ListsViewModel::class.java,
        "onBookmarkClick",
        "onBookmarkClick(Lcom/cynoro/client/core/model/TodoList;)V",
        0,
    ),
    Function1<TodoList, Unit> {
    override fun invoke(p0: TodoList) = (receiver as ListsViewModel).onBookmarkClick(p0)
}
