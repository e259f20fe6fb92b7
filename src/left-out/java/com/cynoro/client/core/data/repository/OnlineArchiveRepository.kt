package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.AttachmentResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import java.util.concurrent.CancellationException

/**
 * Server-backed [ArchiveRepository].
 *
 * It reads the archive live from the network and maps the transport DTOs to the domain
 * models ([TodoItem]/[FetchedTodoItem]). It holds no local copy.
 */
class OnlineArchiveRepository(
    private val network: TodoItemNetworkDataSource,
) : ArchiveRepository {

    /**
     * The cursor goes to the network unchanged, including null, and the page's nextCursor is
     * passed back as it is, so the caller pages by feeding it into the next call.
     */
    override suspend fun loadPage(listId: ListId, cursor: String?): Result<ArchivePage> =
        try {
            val page = network.getArchivePage(listId = listId.value, cursor = cursor)
            Result.success(ArchivePage(items = page.items.map { it.toModel() }, nextCursor = page.nextCursor))
        } catch (cancellation: CancellationException) {
            // This clause sits before the general Exception clause so that cancelling the caller
            // stops the coroutine instead of being turned into a failed Result.
            throw cancellation
        } catch (throwable: Exception) {
            Result.failure(throwable.toDataError())
        }

    override suspend fun loadTodoItem(listId: ListId, todoItemId: TodoItemId): Result<FetchedTodoItem> =
        try {
            val response = network.getTodoItem(listId = listId.value, todoItemId = todoItemId.value)
            val todoItem = response.toModel()
            // The attachment metadata in the response is converted here and only returned inside
            // FetchedTodoItem; it is not written to any local store.
            val attachments = response.attachments.map { attachment: AttachmentResponseBody ->
                Attachment(
                    id = AttachmentId(attachment.id),
                    todoItemId = TodoItemId(attachment.todoItemId),
                    fileName = attachment.fileName,
                    contentType = attachment.contentType,
                    sizeBytes = attachment.sizeBytes,
                    createdAt = attachment.createdAt,
                )
            }
            Result.success(FetchedTodoItem(todoItem = todoItem, attachments = attachments))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            Result.failure(throwable.toDataError())
        }

    /**
     * This is a field-by-field copy in which raw ids are wrapped in their value types, and a
     * missing assignee id or repeat stays null rather than getting a default.
     */
    private fun TodoItemResponseBody.toModel(): TodoItem = TodoItem(
        id = TodoItemId(id),
        listId = ListId(listId),
        title = title,
        description = description,
        dueDate = dueDate,
        dueTime = dueTime,
        priority = priority,
        orderingKey = orderingKey,
        createdAt = createdAt,
        updatedAt = updatedAt,
        assigneeId = assigneeId?.let { UserId(it) },
        assigneeDisplayName = assigneeDisplayName,
        repeat = repeat?.let {
            Repeat(
                intervalCount = it.intervalCount,
                intervalUnit = it.intervalUnit,
                schedule = it.schedule,
                revealLeadDays = it.revealLeadDays,
            )
        },
        revealDate = revealDate,
        archivedAt = archivedAt,
        assigneeAvatarVersion = assigneeAvatarVersion,
    )
}
