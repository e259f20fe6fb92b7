/*
 * Serializable preferences-update payload whose four fields all default to null, so any subset can
 * be set.
 */
package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.ReminderOffset
import kotlinx.serialization.Serializable

/**
 * Fields still at their null default are left out of the JSON unless the Json instance sets
 * encodeDefaults.
 */
@Serializable
data class UpdatePreferencesRequestBody(
    val urgencyBalance: Int? = null,
    val urgencyLookAheadDays: Int? = null,
    val defaultReminderOffset: ReminderOffset? = null,
    val tourSeen: Boolean? = null,
)
