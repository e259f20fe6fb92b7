package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class OnlinePublicLinkRepository(
    private val network: TodoItemNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : PublicLinkRepository {

    /**
     * The local token is written only after the server returns it, so a network failure leaves the
     * stored row unchanged.
     */
    override suspend fun share(listId: ListId, todoItemId: TodoItemId): Result<String> =
        try {
            val token = network.sharePublicly(listId.value, todoItemId.value).token
            withContext(ioDispatcher) {
                // A database error here is also caught below, so the result is a failure even
                // though the server already issued the token.
                database.todoItemsQueries.setPublicLinkToken(publicLinkToken = token, id = todoItemId.value)
            }
            Result.success(token)
        } catch (e: CancellationException) {
            // This must come before the general Exception catch, which would otherwise turn
            // cancellation into a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun revoke(listId: ListId, todoItemId: TodoItemId): Result<Unit> =
        try {
            network.revokePublicLink(listId.value, todoItemId.value)
            // The local token is cleared only after the server revoke call returns.
            withContext(ioDispatcher) {
                // The row is keyed by item id alone; listId is only passed to the server.
                database.todoItemsQueries.setPublicLinkToken(publicLinkToken = null, id = todoItemId.value)
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
}
