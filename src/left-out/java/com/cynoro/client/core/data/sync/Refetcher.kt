package com.cynoro.client.core.data.sync

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import java.util.concurrent.CancellationException

/**
 * Reconciles the cache with the server for changes whose local state can no longer be
 * trusted.
 *
 * A successful read heals the cached rows, while removal requires a clean negative (a
 * rejection with a not-found code): a failed fetch never removes an item and leaves the
 * cache as it is.
 */
internal class Refetcher(
    private val todoItems: TodoItemNetworkDataSource,
    private val subitems: SubitemNetworkDataSource,
    private val cache: CacheWriter,
) {
    /** Reverts a change in the cache by refetching the affected rows from the server. */
    suspend fun revert(change: Change) {
        val todoItemResult =
            try {
                Result.success(todoItems.getTodoItem(change.listId, change.todoItemId))
            } catch (e: CancellationException) {
                // Cancellation must propagate so the coroutine stops. Catching it as an Exception
                // would turn it into an ordinary failed fetch.
                throw e
            } catch (e: Exception) {
                Result.failure(e.toDataError())
            }
        todoItemResult.onSuccess { item ->
            cache.storeTodoItem(item)
        }
        val todoItemError = todoItemResult.exceptionOrNull()
        // Only a clean negative (the item is really gone) removes its cache row: a
        // transient failure must never drop cached data.
        if (todoItemError != null && todoItemError.isGone()) {
            cache.removeTodoItem(change.todoItemId)
        }

        // Only sub-item changes go on to reconcile the sub-items.
        val subitemId = change.subitemId() ?: return

        // Runs whatever the item fetch returned, even after the item's row was removed.
        val subitemsResult =
            try {
                Result.success(subitems.getSubitems(change.listId, change.todoItemId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e.toDataError())
            }
        subitemsResult.getOrNull()?.let { current ->
            current.forEach { cache.storeSubitem(it) }
            // Only a successful fetch proves absence. A missing sub-item is dropped, and on
            // failure the cache stays as it is. Other cached sub-items the server no longer lists
            // are not removed here.
            if (current.none { it.id == subitemId }) {
                cache.removeSubitem(subitemId)
            }
        }
    }

    /**
     * Drops the rows of a change that can never be applied: the parent item for item
     * changes, only the one sub-item for sub-item changes.
     */
    suspend fun forget(change: Change) {
        val subitemId = change.subitemId()
        // A sub-item change leaves its parent item cached.
        if (subitemId != null) {
            cache.removeSubitem(subitemId)
        } else {
            cache.removeTodoItem(change.todoItemId)
        }
    }

    /**
     * Refetches the items of a list and replaces the cached list with them. A failed
     * fetch is inconclusive and leaves the cache as it is.
     */
    suspend fun refetchList(listId: String) {
        val todoItemsResult =
            try {
                Result.success(todoItems.getTodoItems(listId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e.toDataError())
            }
        // Replacing only on success keeps the cached list when the fetch fails.
        todoItemsResult.onSuccess { items ->
            cache.replaceList(listId, items)
        }
    }

    /**
     * Any other error, including a rejection with another code, is inconclusive.
     */
    private fun Throwable.isGone(): Boolean = this is DataError.Rejected && code in GONE_CODES

    companion object {
        /** Rejection codes meaning the entity no longer exists at the server. */
        val GONE_CODES = setOf("TODO_ITEM_NOT_FOUND", "SUBITEM_NOT_FOUND", "LIST_NOT_FOUND")
    }
}
