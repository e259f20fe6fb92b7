package com.cynoro.client.desktop

import com.cynoro.client.core.data.notification.NotificationCoordinator
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Таймер напоминаний для десктопа.
 *
 * **Три задания на запуск**, все на [scope]:
 * 1. [NotificationCoordinator.notifyOnLocalChanges].
 * 2. [NotificationCoordinator.notifyDue] немедленно, затем для каждого значения [NotificationCoordinator.observeNextReminder] ожидание до этого момента, вызов [NotificationCoordinator.notifyDue] и повтор с моментом из [NotificationCoordinator.nextReminderAt], пока тот не вернёт `null`.
 * 3. Для каждого значения [nextDigests] ожидание до этого момента, вызов [postDigest] и повтор с моментом из [nextDigestAt], пока тот не вернёт `null`.
 */
class DesktopReminderTimer(
    private val coordinator: NotificationCoordinator,
    // Моменты начала следующего окна дайджеста (`null` — дайджест сейчас не отправляется); по умолчанию пустой поток, и дайджесты не отправляются.
    private val nextDigests: Flow<Instant?> = emptyFlow(),
    private val nextDigestAt: suspend () -> Instant? = { null },
    private val postDigest: suspend () -> Unit = {},
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val clock: Clock = Clock.System,
) {
    fun start() {
        scope.launch {
            coordinator.notifyOnLocalChanges()
        }
        scope.launch {
            // Runs before the first emission so reminders that fell due before start are not held
            // back.
            coordinator.notifyDue()
            // collectLatest cancels a pending wait when a newer moment arrives, so only the latest
            // reminder is awaited; a null value just drops the old wait. After each firing the
            // next moment is asked for, as the flow only emits when the cache changes.
            coordinator.observeNextReminder().collectLatest { moment ->
                var next: Instant? = moment
                while (next != null) {
                    // A moment already past gives a negative duration, and delay returns at once.
                    delay(next - clock.now())
                    coordinator.notifyDue()
                    next = coordinator.nextReminderAt()
                }
            }
        }
        scope.launch {
            // A new window start cancels the running loop's wait. A digest being posted is finished
            // first: posting marks the day in the settings, and that write itself moves the window
            // start on to the next day.
            nextDigests.collectLatest { fireAt ->
                var next: Instant? = fireAt
                while (next != null) {
                    delay(next - clock.now())
                    withContext(NonCancellable) { postDigest() }
                    // A null ends the loop until nextDigests emits again.
                    next = nextDigestAt()
                }
            }
        }
    }
}
