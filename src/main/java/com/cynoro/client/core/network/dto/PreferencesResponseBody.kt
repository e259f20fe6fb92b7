package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.ReminderOffset
import kotlinx.serialization.Serializable

/** Body carrying the user's preferences. */
@Serializable
data class PreferencesResponseBody(
    val urgencyBalance: Int,
    val urgencyLookAheadDays: Int,
    // The account-default reminder offset. Defaults to AT_DUE_TIME when it is
    // not sent.
    val defaultReminderOffset: ReminderOffset = ReminderOffset.AT_DUE_TIME,
    // Whether the first-run tour has been seen. Defaults to false when it is not sent.
    val tourSeen: Boolean = false,
)
