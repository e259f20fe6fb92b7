/*
 * Maps each to-do item operation onto one HTTP request through the injected Ktor client. Endpoints
 * are built from the two private path helpers, and item-level actions add a suffix such as
 * /archive or /move to the item path. Request bodies are typed DTOs, except for patch, which sends
 * a raw JsonObject. The class keeps no state beyond the client, so it imposes no order on its
 * calls.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.ArchivePageResponseBody
import com.cynoro.client.core.network.dto.ArchiveTodoItemRequestBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.MoveTodoItemRequestBody
import com.cynoro.client.core.network.dto.PublicLinkResponseBody
import com.cynoro.client.core.network.dto.ResortCriterion
import com.cynoro.client.core.network.dto.ResortTodoItemsRequestBody
import com.cynoro.client.core.network.dto.RestorePreviewResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import com.cynoro.client.core.network.error.apiCall
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject

/**
 * Every request goes through apiCall, so each method returns the decoded body type it declares.
 */
internal class KtorTodoItemNetworkDataSource(
    private val client: HttpClient,
) : TodoItemNetworkDataSource {

    override suspend fun getTodoItems(listId: String): List<TodoItemResponseBody> =
        apiCall { client.get(path(listId)) }

    override suspend fun getTodoItem(listId: String, todoItemId: String): TodoItemResponseBody =
        apiCall { client.get(path(listId, todoItemId)) }

    override suspend fun getArchivePage(listId: String, cursor: String?): ArchivePageResponseBody =
        apiCall {
            client.get("${path(listId)}/archived") {
                // A null cursor leaves the parameter out entirely, which requests the first
                // archive page.
                if (cursor != null) parameter("cursor", cursor)
            }
        }

    override suspend fun createTodoItem(
        listId: String,
        body: CreateTodoItemRequestBody,
        changedAt: Instant,
    ): TodoItemResponseBody =
        apiCall {
            client.post(path(listId)) {
                // Sends when the change was made, as Instant.toString() gives it in ISO-8601 form.
                // Only create and patch carry this header, not archive, delete or resort.
                header("Cynoro-Changed-At", changedAt.toString())
                // setBody with a typed object relies on the content negotiation configured on the
                // client to choose the wire format.
                setBody(body)
            }
        }

    override suspend fun patchTodoItem(
        listId: String,
        todoItemId: String,
        patch: JsonObject,
        changedAt: Instant,
    ): TodoItemResponseBody =
        apiCall {
            client.patch(path(listId, todoItemId)) {
                // This is the same header that createTodoItem sends, so edits also carry the time
                // the change was made.
                header("Cynoro-Changed-At", changedAt.toString())
                // The patch is a raw JsonObject, so only the keys it holds are sent. Absent keys
                // differ from keys set to null.
                setBody(patch)
            }
        }

    override suspend fun archiveTodoItem(
        listId: String,
        todoItemId: String,
        completedOn: LocalDate,
    ): TodoItemResponseBody =
        apiCall {
            client.post("${path(listId, todoItemId)}/archive") {
                // completedOn is a LocalDate, so the archive request carries only a calendar day
                // and no time of day.
                setBody(ArchiveTodoItemRequestBody(completedOn))
            }
        }

    /**
     * Restore is a bodiless POST, and the item path alone identifies what to restore.
     */
    override suspend fun restoreTodoItem(listId: String, todoItemId: String): TodoItemResponseBody =
        apiCall { client.post("${path(listId, todoItemId)}/restore") }

    /**
     * This is a GET on its own route, separate from the POST restore, and it returns a
     * RestorePreviewResponseBody rather than the item itself.
     */
    override suspend fun getRestorePreview(listId: String, todoItemId: String): RestorePreviewResponseBody =
        apiCall { client.get("${path(listId, todoItemId)}/restore-preview") }

    override suspend fun moveTodoItem(
        listId: String,
        todoItemId: String,
        targetListId: String,
    ): TodoItemResponseBody =
        apiCall {
            // The URL names the source list while the body names the destination, so both ids are
            // needed.
            client.post("${path(listId, todoItemId)}/move") {
                setBody(MoveTodoItemRequestBody(targetListId))
            }
        }

    /**
     * The Unit return type means apiCall decodes no response body here.
     */
    override suspend fun deleteTodoItem(listId: String, todoItemId: String): Unit =
        apiCall { client.delete(path(listId, todoItemId)) }

    override suspend fun resortTodoItems(listId: String, criterion: ResortCriterion): List<TodoItemResponseBody> =
        apiCall {
            // The criterion goes in the body, and the reply is the whole reordered item list
            // rather than a single item.
            client.post("${path(listId)}/resort") {
                setBody(ResortTodoItemsRequestBody(criterion))
            }
        }

    override suspend fun sharePublicly(listId: String, todoItemId: String): PublicLinkResponseBody =
        apiCall { client.post("${path(listId, todoItemId)}/public-link") }

    override suspend fun revokePublicLink(listId: String, todoItemId: String): Unit =
        apiCall { client.delete("${path(listId, todoItemId)}/public-link") }

    private fun path(listId: String): String = "/lists/$listId/todo-items"
    private fun path(listId: String, todoItemId: String): String = "${path(listId)}/$todoItemId"
}
