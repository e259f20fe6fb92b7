package com.cynoro.client.core.data.notification

import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.sync.ChangeSync
import kotlinx.coroutines.flow.first

/**
 * Runs one notification pass, in this order:
 *
 *  1. Flush locally-queued changes.
 *  2. Refresh lists, then (if that succeeded) each list's items.
 *  3. Refresh invitations.
 *  4. Run the engine, telling it whether every refresh succeeded.
 *
 * Every step runs even if an earlier one failed; the first failure, if any,
 * is returned after the engine has run. Nothing starts before the
 * [SessionState] has left Loading.
 */
internal class DefaultNotificationCoordinator(
    private val listRepository: ListRepository,
    private val todoItemRepository: TodoItemRepository,
    private val invitationRepository: InvitationRepository,
    private val engine: NotificationEngine,
    private val sessionManager: SessionManager,
    private val changeSync: ChangeSync,
) : NotificationCoordinator {

    override suspend fun syncAndNotify(): Result<Unit> {
        awaitSession()

        // The flush result is ignored; a failed flush does not block the refresh.
        changeSync.flush()

        val listsRefresh = listRepository.refresh()
        // If the lists refresh fails, no item refresh runs and the pass counts as not fully
        // synced.
        val itemRefreshes = if (listsRefresh.isSuccess) {
            // Re-read the lists after the refresh and refresh each one's items.
            listRepository.observeLists().first().map { list ->
                todoItemRepository.refresh(list.id)
            }
        } else {
            emptyList()
        }
        val invitationRefresh = invitationRepository.refresh()

        // With zero lists, all() is true on an empty collection, so the items count as synced.
        val itemsFullySynced = listsRefresh.isSuccess && itemRefreshes.all { it.isSuccess }
        val assignmentsFullyReconciled = itemsFullySynced && invitationRefresh.isSuccess
        // The engine runs before any failure is returned, so notifications go out even after a
        // partial refresh.
        engine.run(assignmentsFullyReconciled)

        // Only one error is returned, checked in this order: lists, the first failing item
        // refresh, invitations.
        listsRefresh.exceptionOrNull()?.let { return Result.failure(it) }
        itemRefreshes.firstOrNull { it.isFailure }?.exceptionOrNull()?.let {
            return Result.failure(it)
        }
        invitationRefresh.exceptionOrNull()?.let { return Result.failure(it) }
        return Result.success(Unit)
    }

    override suspend fun notifyDue() {
        awaitSession()
        // Runs on cached data only, so the pass is not reported as fully synced.
        engine.run(false)
    }

    override suspend fun nextReminderAt() = awaitSession().let {
        engine.nextReminderAt()
    }

    override fun observeNextReminder() = engine.observeNextReminder()

    /** Waits until the session state is no longer [SessionState.Loading]. */
    private suspend fun awaitSession() {
        // Suspends for as long as the state stays Loading.
        sessionManager.state.first { it !is SessionState.Loading }
    }
}
