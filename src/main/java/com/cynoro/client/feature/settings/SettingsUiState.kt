package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.Appearance
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.UrgencyWeights

/**
 * What the settings screen renders. [categories] are the user's notification
 * toggles (default all-on); [urgency] is the editable urgency config and
 * [urgencyError] its validation message, if any.
 */
data class SettingsUiState(
    val categories: Map<NotificationCategory, Boolean> =
        NotificationCategory.entries.associateWith { true },
    val notificationsBlocked: Boolean = false,
    val exactRemindersBlocked: Boolean = false,
    val urgency: UrgencyWeights = UrgencyWeights(),
    val urgencyError: String? = null,
    val appearance: Appearance = Appearance.SYSTEM,
    // Whether the device's navigation bar can be hidden.
    val canHideNavigationBar: Boolean = false,
    val hideNavigationBar: Boolean = false,
    // The reminder lead used by default; the error mirrors [urgencyError].
    val defaultReminderOffset: ReminderOffset = ReminderOffset.AT_DUE_TIME,
    val defaultReminderError: String? = null,
)
