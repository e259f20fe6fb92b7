/*
 * Fetches archived to-do items, their details and restore previews from the network, and restores
 * items, wrapping each call in a Result. Every public method follows one pattern: unwrap the id
 * value classes, call the network data source, map the response to domain models and return
 * success. Cancellation is rethrown, and any other exception becomes a failure through
 * toDataError. restore also calls refresh on the to-do item and subitem repositories after the
 * server call. Item bodies are mapped by the shared private toModel extension.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.sync.toRepeat
import com.cynoro.client.core.model.Assignee
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.TodoItemResponseBody
import java.util.concurrent.CancellationException

/**
 * Keeps no state of its own, so each call goes to the network and results are not cached here.
 */
internal class OnlineArchiveRepository(
    private val network: TodoItemNetworkDataSource,
    private val todoItems: TodoItemRepository,
    private val subitems: SubitemRepository,
) : ArchiveRepository {

    override suspend fun loadPage(listId: ListId, cursor: String?): Result<ArchivePage> =
        try {
            // The cursor is passed through unchanged, null included, and the response's nextCursor
            // is returned as is for the caller to send back for the following page.
            val page = network.getArchivePage(listId.value, cursor)
            Result.success(
                ArchivePage(
                    items = page.items.map { it.toModel() },
                    nextCursor = page.nextCursor,
                )
            )
        } catch (e: CancellationException) {
            // CancellationException extends Exception, so this catch must come before the general
            // one; otherwise coroutine cancellation would become an ordinary failed Result instead
            // of propagating.
            throw e
        } catch (e: Exception) {
            // Any other exception, from the network call or from mapping, is converted by
            // toDataError and returned as a failure rather than thrown.
            Result.failure(e.toDataError())
        }

    override suspend fun loadTodoItem(listId: ListId, todoItemId: TodoItemId): Result<FetchedTodoItem> =
        try {
            val response = network.getTodoItem(listId.value, todoItemId.value)
            Result.success(
                FetchedTodoItem(
                    item = response.toModel(),
                    attachments = response.attachments.map { attachment ->
                        Attachment(
                            id = AttachmentId(attachment.id),
                            todoItemId = TodoItemId(attachment.todoItemId),
                            fileName = attachment.fileName,
                            contentType = attachment.contentType,
                            sizeBytes = attachment.sizeBytes,
                            createdAt = attachment.createdAt,
                        )
                    },
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun previewRestore(
        listId: ListId,
        todoItemId: TodoItemId,
    ): Result<RestorePreview> =
        try {
            val response = network.getRestorePreview(listId.value, todoItemId.value)
            // When the response has no takesBack entry, both takesBack and dueDate are null.
            // Callers cannot get one without the other.
            Result.success(
                RestorePreview(
                    takesBack = response.takesBack?.let { TodoItemId(it.todoItemId) },
                    dueDate = response.takesBack?.dueDate,
                    changed = response.changed,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun restore(listId: ListId, todoItemId: TodoItemId): Result<Unit> =
        try {
            // The refresh calls run only after restoreTodoItem returns; if it throws, neither
            // refresh runs.
            network.restoreTodoItem(listId.value, todoItemId.value)
            // Refresh outcomes do not affect the result of the restore.
            todoItems.refresh(listId)
            // The to-do item repository is refreshed for the whole list, while subitems are
            // refreshed only for the restored item.
            subitems.refresh(listId, todoItemId)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    /**
     * Assignees keep their response order, and a null repeat stays null rather than being
     * converted.
     */
    private fun TodoItemResponseBody.toModel(): TodoItem =
        TodoItem(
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
            assignees = assignees.map { assignee ->
                Assignee(
                    userId = UserId(assignee.userId),
                    displayName = assignee.displayName,
                    avatarVersion = assignee.avatarVersion,
                )
            },
            repeat = repeat?.toRepeat(),
            revealDate = revealDate,
            archivedAt = archivedAt,
            reminderOffset = reminderOffset,
            publicLinkToken = publicLinkToken,
        )
}
