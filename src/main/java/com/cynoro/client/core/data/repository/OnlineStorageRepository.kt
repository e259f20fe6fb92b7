/*
 * Fetches the storage usage report from the server on every load and converts the response body
 * into a StorageOverview, wrapping raw ids in typed id classes. Any non-cancellation failure
 * becomes a failed Result carrying the mapped data error.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.model.AttachmentId
import com.cynoro.client.core.model.LargeAttachment
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.ListStorage
import com.cynoro.client.core.model.StorageOverview
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.StorageNetworkDataSource
import com.cynoro.client.core.network.dto.StorageResponseBody
import java.util.concurrent.CancellationException

/**
 * [StorageRepository] backed by the server. Not cached — each load asks the server.
 */
internal class OnlineStorageRepository(
    private val network: StorageNetworkDataSource,
) : StorageRepository {

    override suspend fun load(): Result<StorageOverview> =
        try {
            Result.success(network.getStorage().toModel())
        } catch (e: CancellationException) {
            // Caught before the generic Exception branch so a cancelled coroutine keeps
            // propagating instead of being reported as a failed load.
            throw e
        } catch (e: Exception) {
            // The network exception is passed through toDataError, so callers receive that mapped
            // error type rather than the raw network exception.
            Result.failure(e.toDataError())
        }

    /**
     * Byte counts and quota are copied unchanged, and list order is kept.
     */
    private fun StorageResponseBody.toModel(): StorageOverview =
        StorageOverview(
            usedBytes = usedBytes,
            quotaBytes = quotaBytes,
            lists = lists.map {
                ListStorage(
                    listId = ListId(it.listId),
                    name = it.name,
                    emojiIcon = it.emojiIcon,
                    bytes = it.bytes,
                )
            },
            largest = largest.map {
                LargeAttachment(
                    attachmentId = AttachmentId(it.attachmentId),
                    fileName = it.fileName,
                    sizeBytes = it.sizeBytes,
                    todoItemId = TodoItemId(it.todoItemId),
                    todoItemTitle = it.todoItemTitle,
                    listId = ListId(it.listId),
                    listName = it.listName,
                    listEmojiIcon = it.listEmojiIcon,
                    archived = it.archived,
                )
            },
        )
}
