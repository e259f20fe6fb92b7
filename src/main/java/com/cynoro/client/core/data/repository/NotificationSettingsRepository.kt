package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.NotificationCategory
import kotlinx.coroutines.flow.Flow

/** Per-category notification switches the user controls. */
interface NotificationSettingsRepository {
    /** Reactive map of the user's enabled flag per category. */
    fun observeEnabled(): Flow<Map<NotificationCategory, Boolean>>

    /** Whether the user has [category] enabled. */
    suspend fun isEnabled(category: NotificationCategory): Boolean

    /** Sets the switch for [category]. */
    suspend fun setEnabled(category: NotificationCategory, enabled: Boolean)
}
