/*
 * Keeps a local database copy of attachment metadata in line with the server and exposes it as a
 * reactive stream. Reads come from a database query flow. Upload and delete call the network first
 * and only after success write the matching change on the IO dispatcher, which makes the observed
 * list re-emit. Content downloads go straight to the network and are never cached. Each suspend
 * method rethrows cancellation and turns any other exception into a failed Result through
 * toDataError.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.AttachmentEntity
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.dto.AttachmentResponseBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Mirrors one server [attachment] into the local store. Local-only: it caches the server's
 * metadata and never touches the network.
 */
internal fun CynoroDatabase.cacheAttachment(attachment: AttachmentResponseBody) {
    // The server response fields are stored as they are, so the cached row carries the id and
    // createdAt the server assigned.
    attachmentsQueries.insertOrReplace(
        id = attachment.id,
        todoItemId = attachment.todoItemId,
        fileName = attachment.fileName,
        contentType = attachment.contentType,
        sizeBytes = attachment.sizeBytes,
        createdAt = attachment.createdAt,
    )
}

class OnlineAttachmentRepository(
    private val network: AttachmentNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : AttachmentRepository {

    /**
     * SQLDelight re-runs this query and emits a new list whenever the attachments table is
     * written, so the writes in upload and delete reach observers without a manual refresh. The
     * query itself runs on ioDispatcher.
     */
    override fun observeAttachments(todoItemId: TodoItemId): Flow<List<Attachment>> =
        database.attachmentsQueries
            .selectForTodoItem(todoItemId.value)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toModel() } }

    override suspend fun upload(listId: ListId, todoItemId: TodoItemId, file: PickedFile): Result<Unit> =
        try {
            // The whole file is read into memory before it is sent. This read is not wrapped in
            // withContext, so it runs in the caller's context.
            val content = file.readBytes()
            val cloud = network.uploadAttachment(
                listId.value,
                todoItemId.value,
                file.name,
                file.contentType,
                content,
            )
            // The row is cached only after the upload returns, so a failed upload leaves the local
            // list unchanged. If this write throws, the method reports failure even though the
            // server call already completed.
            withContext(ioDispatcher) { database.cacheAttachment(cloud) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of becoming a failed result.
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun delete(listId: ListId, todoItemId: TodoItemId, attachmentId: AttachmentId): Result<Unit> =
        try {
            network.deleteAttachment(listId.value, todoItemId.value, attachmentId.value)
            // The local row is removed only after the server delete succeeds, so a network error
            // keeps the attachment in the observed list.
            withContext(ioDispatcher) { database.attachmentsQueries.deleteById(attachmentId.value) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun fetchContent(listId: ListId, todoItemId: TodoItemId, attachmentId: AttachmentId): Result<ByteArray> =
        try {
            // The downloaded bytes are returned directly and nothing is stored in the database.
            Result.success(network.downloadContent(listId.value, todoItemId.value, attachmentId.value))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    private fun AttachmentEntity.toModel(): Attachment = Attachment(
        id = AttachmentId(id),
        todoItemId = TodoItemId(todoItemId),
        fileName = fileName,
        contentType = contentType,
        sizeBytes = sizeBytes,
        createdAt = createdAt,
    )
}
