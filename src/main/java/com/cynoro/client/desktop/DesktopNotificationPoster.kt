package com.cynoro.client.desktop

import com.cynoro.client.core.data.notification.NotificationPoster
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import kotlin.time.Duration
import kotlinx.coroutines.launch

/**
 * [NotificationPoster] for the desktop: it shows and withdraws notifications and opens the
 * notification's target when it is clicked.
 *
 * Due-date reminders for todo items additionally get action buttons — Complete on the
 * reminder, Undo on the completed toast — run through [ReminderButtons].
 *
 * [bringWindowToFront] raises the window when a toast is clicked.
 *
 * Event keys map to notification ids verbatim.
 */
class DesktopNotificationPoster(
    private val notifier: DesktopNotifier,
    private val router: NotificationTapRouter,
    private val reminderButtons: ReminderButtons,
    private val bringWindowToFront: () -> Unit,
) : NotificationPoster {

    override suspend fun post(event: NotificationEvent, silently: Boolean) {
        val buttons = if (event.isReminder) {
            listOf(button("Complete", reminderButtons.complete, event))
        } else {
            emptyList()
        }
        notifier.show(
            key = event.key,
            notification = DesktopNotification(
                title = event.title,
                body = event.body,
                onClick = open(event),
                buttons = buttons,
                silent = silently,
            ),
        )
    }

    /** Swaps [reminder]'s toast for the Undo toast; it disappears once [undoWindow] lapses. */
    override suspend fun postCompleted(reminder: NotificationEvent, undoWindow: Duration) {
        // Uses the reminder's own key, so this toast takes the reminder's place rather than
        // appearing beside it.
        notifier.show(
            key = reminder.key,
            notification = DesktopNotification(
                title = "Completed",
                body = reminder.body,
                onClick = open(reminder),
                buttons = listOf(button("Undo", reminderButtons.undo, reminder)),
                silent = true,
                expireAfter = undoWindow,
            ),
        )
    }

    override suspend fun withdraw(key: String) {
        notifier.close(key)
    }

    /**
     * Nothing runs until the toast is clicked. Then the target opens before the window is raised.
     */
    private fun open(event: NotificationEvent): () -> Unit = {
        router.open(event.target)
        bringWindowToFront()
    }

    /**
     * Button callbacks are plain functions, so the suspend action is launched on the reminder
     * buttons' scope. It receives the original reminder, not the toast it sits on.
     */
    private fun button(
        label: String,
        action: suspend (NotificationEvent) -> Unit,
        reminder: NotificationEvent,
    ) = NotificationButton(label) { reminderButtons.scope.launch { action(reminder) } }

    private val NotificationEvent.isReminder: Boolean
        get() = category == NotificationCategory.DUE_DATE_REMINDER &&
            target is NotificationTarget.ShowTodoItem
}
