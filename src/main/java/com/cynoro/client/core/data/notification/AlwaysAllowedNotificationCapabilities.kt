/*
 * Fixed NotificationCapabilities that reports both permissions as granted, with flows that never
 * change and settings actions that do nothing.
 */
package com.cynoro.client.core.data.notification

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

object AlwaysAllowedNotificationCapabilities : NotificationCapabilities {
    /**
     * Each collector of a StateFlow gets its current value, true, at once.
     */
    override val notificationsAllowed: Flow<Boolean> = MutableStateFlow(true)
    override val exactRemindersAllowed: Flow<Boolean> = MutableStateFlow(true)
    override fun openNotificationSettings() = Unit
    override fun openExactReminderSettings() = Unit
}
