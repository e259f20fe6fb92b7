package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ArchivePageResponseBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.PublicLinkResponseBody
import com.cynoro.client.core.network.dto.ResortCriterion
import com.cynoro.client.core.network.dto.RestorePreviewResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject

interface TodoItemNetworkDataSource {
    suspend fun getTodoItems(listId: String): List<TodoItemResponseBody>

    suspend fun getTodoItem(
        listId: String,
        todoItemId: String,
    ): TodoItemResponseBody

    suspend fun getArchivePage(
        listId: String,
        cursor: String?,
    ): ArchivePageResponseBody

    /**
     * changedAt is supplied by the caller apart from the body, so the caller decides which moment
     * the change is stamped with.
     */
    suspend fun createTodoItem(
        listId: String,
        body: CreateTodoItemRequestBody,
        changedAt: Instant,
    ): TodoItemResponseBody

    /**
     * patch is an untyped JsonObject, so this contract checks no field names or value types;
     * changedAt is passed as in createTodoItem.
     */
    suspend fun patchTodoItem(
        listId: String,
        todoItemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): TodoItemResponseBody

    suspend fun archiveTodoItem(
        listId: String,
        todoItemId: String,
        completedOn: LocalDate,
    ): TodoItemResponseBody

    suspend fun restoreTodoItem(
        listId: String,
        todoItemId: String,
    ): TodoItemResponseBody

    suspend fun getRestorePreview(
        listId: String,
        todoItemId: String,
    ): RestorePreviewResponseBody

    suspend fun moveTodoItem(
        listId: String,
        todoItemId: String,
        targetListId: String,
    ): TodoItemResponseBody

    /**
     * Returns Unit, so success is signalled only by the call returning normally; revokePublicLink
     * works the same way.
     */
    suspend fun deleteTodoItem(
        listId: String,
        todoItemId: String,
    )

    suspend fun resortTodoItems(
        listId: String,
        criterion: ResortCriterion,
    ): List<TodoItemResponseBody>

    suspend fun sharePublicly(
        listId: String,
        todoItemId: String,
    ): PublicLinkResponseBody

    suspend fun revokePublicLink(
        listId: String,
        todoItemId: String,
    )
}
