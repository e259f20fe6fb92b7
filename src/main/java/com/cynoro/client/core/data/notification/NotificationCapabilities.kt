/*
 * Exposes notification and exact-reminder permission state as flows, and actions that open the
 * matching system settings.
 */
package com.cynoro.client.core.data.notification

import kotlinx.coroutines.flow.Flow

interface NotificationCapabilities {
    val notificationsAllowed: Flow<Boolean>
    val exactRemindersAllowed: Flow<Boolean>
    fun openNotificationSettings()
    fun openExactReminderSettings()
}
