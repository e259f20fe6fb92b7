package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ArchivePageResponseBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.ResortCriterion
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject

interface TodoItemNetworkDataSource {
    suspend fun getTodoItems(listId: String): List<TodoItemResponseBody>
    /**
     * The return type is nullable, so a missing item can come back as null instead of only as an
     * error.
     */
    suspend fun getTodoItem(
        listId: String,
        todoItemId: String,
    ): TodoItemResponseBody?

    suspend fun getArchivePage(
        listId: String,
        cursor: String?,
    ): ArchivePageResponseBody

    /**
     * changedAt is passed as its own Instant next to the body, as it also is for patchTodoItem.
     */
    suspend fun createTodoItem(
        listId: String,
        body: CreateTodoItemRequestBody,
        changedAt: Instant,
    ): TodoItemResponseBody

    /**
     * patch is an untyped JsonObject rather than a typed request body, so callers choose which
     * fields it holds.
     */
    suspend fun patchTodoItem(
        listId: String,
        todoItemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): TodoItemResponseBody

    /**
     * The completion date is a LocalDate with no time of day, and the archived item is returned.
     */
    suspend fun archiveTodoItem(
        listId: String,
        todoItemId: String,
        completedOn: LocalDate,
    ): TodoItemResponseBody

    /**
     * Unlike the other write calls, deletion returns nothing.
     */
    suspend fun deleteTodoItem(
        listId: String,
        todoItemId: String,
    )

    suspend fun resortTodoItems(
        listId: String,
        criterion: ResortCriterion,
    ): List<TodoItemResponseBody>
}
