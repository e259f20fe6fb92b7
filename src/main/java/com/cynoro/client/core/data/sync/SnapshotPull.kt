package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.data.repository.CachedInvitationRepository
import com.cynoro.client.core.data.repository.OfflineFirstListRepository
import com.cynoro.client.core.data.repository.OfflineFirstPreferencesRepository
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.dto.SnapshotRequestBody
import java.util.concurrent.CancellationException

class SnapshotPull(
    private val network: SyncNetworkDataSource,
    private val todoItems: TodoItemNetworkDataSource,
    private val cache: CacheWriter,
    private val store: OfflineStore,
    private val writes: LocalWrites,
    private val lists: OfflineFirstListRepository,
    private val invitations: CachedInvitationRepository,
    private val preferences: OfflineFirstPreferencesRepository,
) {
    suspend fun pull(): Result<Unit> = try {
        // Retries the whole snapshot when local writes touched the lists in the meantime.
        repeat(LocalWrites.ATTEMPTS) {
            // Taken before the request, so writes made while it is in flight still count as
            // touches.
            val mark = writes.mark()
            val snapshot = network.postSnapshot(SnapshotRequestBody(cache.listItemsHashes()))
            if (writes.unlessTouchedSince(mark, "lists") { lists.store(snapshot.lists) } != null) {
                snapshot.todoItems.forEach { changed ->
                    val listId = changed.listId
                    // Falls back to fetching the list's items when the snapshot can't be applied.
                    if (!store.replaceListFromSnapshot(listId, changed.items.map { it.inList(listId) }, changed.hash, mark)) {
                        store.refreshList(listId) { todoItems.getTodoItems(listId) }
                    }
                }
                // Invites and preferences are each skipped on their own key's touch, without
                // changing the success result.
                writes.unlessTouchedSince(mark, "invites") { invitations.store(snapshot.invites) }
                writes.unlessTouchedSince(mark, "preferences") { preferences.store(snapshot.preferences) }
                return Result.success(Unit)
            }
        }
        // Reached only when every attempt found the lists touched, so success is reported with
        // nothing applied.
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }
}
