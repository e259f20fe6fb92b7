package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.Appearance
import com.cynoro.client.core.model.ReminderOffset

// Other settings.
internal data class OtherSettings(
    val urgencyError: String?,
    val appearance: Appearance,
    val hideNavigationBar: Boolean,
    val defaultReminderOffset: ReminderOffset,
    val defaultReminderError: String?,
)
