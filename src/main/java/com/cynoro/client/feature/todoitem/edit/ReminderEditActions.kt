/*
 * Reminder callbacks: offset changes are ignored by default, and onAllowExactReminders has no
 * default.
 */
package com.cynoro.client.feature.todoitem.edit

import com.cynoro.client.core.model.ReminderOffset

interface ReminderEditActions {
    fun onReminderOffsetChange(offset: ReminderOffset) = Unit
    fun onAllowExactReminders()
}
