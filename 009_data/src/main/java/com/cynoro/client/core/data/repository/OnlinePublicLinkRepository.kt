package com.cynoro.client.core.data.repository

import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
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
    override suspend fun share(listId: String, todoItemId: String): Result<String> =
        try {
            val token = network.sharePublicly(listId, todoItemId).token
            withContext(ioDispatcher) {
                database.todoItemsQueries.setPublicLinkToken(token = token, id = todoItemId)
            }
            Result.success(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }

    override suspend fun revoke(listId: String, todoItemId: String): Result<Unit> =
        try {
            network.revokePublicLink(listId, todoItemId)
            // The local token is cleared only after the server revoke call returns.
            withContext(ioDispatcher) {
                database.todoItemsQueries.setPublicLinkToken(token = null, id = todoItemId)
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
}
