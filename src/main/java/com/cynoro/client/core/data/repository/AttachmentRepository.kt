package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import kotlin.Result
import kotlinx.coroutines.flow.Flow

/**
 * Manages a todo item's attachments.
 *
 * [observeAttachments] emits the current attachment set for the item and
 * re-emits when it changes. [upload] adds a file and [delete] removes one
 * attachment; both surface their outcome as a [Result].
 */
public interface AttachmentRepository {
    public fun observeAttachments(todoItemId: TodoItemId): Flow<List<Attachment>>

    /**
     * The Result carries no data. A successful upload reaches callers as a re-emission of
     * observeAttachments.
     */
    public suspend fun upload(
        listId: ListId,
        todoItemId: TodoItemId,
        file: PickedFile,
    ): Result<Unit>

    /**
     * Deletes one attachment.
     */
    public suspend fun delete(
        listId: ListId,
        todoItemId: TodoItemId,
        attachmentId: AttachmentId,
    ): Result<Unit>

    /**
     * Downloads one attachment's content bytes.
     */
    public suspend fun fetchContent(
        listId: ListId,
        todoItemId: TodoItemId,
        attachmentId: AttachmentId,
    ): Result<ByteArray>
}
