package com.cynoro.client.core.data.notification

import com.cynoro.client.core.data.repository.DEFAULT_UNDO_WINDOW
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.model.NotificationEvent
import com.cynoro.client.core.model.NotificationTarget
import kotlin.time.Duration
import kotlinx.coroutines.flow.first

/**
 * Действия с напоминанием прямо из уведомления: отметить задачу выполненной ([complete])
 * и отменить это ([undo]). Напоминания, цель которых не задача, игнорируются.
 */
public class ReminderActions(
    private val todoItems: TodoItemRepository,
    private val poster: NotificationPoster,
    private val undoWindow: Duration = DEFAULT_UNDO_WINDOW,
) {
    /**
     * Архивирует задачу из напоминания и показывает уведомление о выполнении с возможностью
     * отмены в течение [undoWindow]. Если задачи уже нет, просто убирает уведомление.
     */
    public suspend fun complete(reminder: NotificationEvent) {
        val target = reminder.target as? NotificationTarget.ShowTodoItem ?: return
        // first() reads a single value, so this is a one-time existence check, not a subscription.
        if (todoItems.observeTodoItem(target.todoItemId).first() == null) {
            // the todo item no longer exists; the reminder is for nothing.
            poster.withdraw(reminder.key)
            return
        }

        // The item is archived before the undo notice is posted, so that notice only appears after
        // the archive request.
        todoItems.requestArchive(target.listId, target.todoItemId)
        poster.postCompleted(reminder, undoWindow)
    }

    /**
     * Разархивирует задачу и заново показывает напоминание. Если разархивировать
     * не удалось, убирает уведомление.
     */
    public suspend fun undo(reminder: NotificationEvent) {
        val itemId = (reminder.target as? NotificationTarget.ShowTodoItem)?.todoItemId ?: return
        // A false result here withdraws the notification; undo does not check whether the item
        // exists.
        if (!todoItems.undoArchive(itemId)) {
            // nothing left to restore; the reminder has nothing to run "undo" against.
            poster.withdraw(reminder.key)
            return
        }

        poster.post(reminder, true)
    }
}
