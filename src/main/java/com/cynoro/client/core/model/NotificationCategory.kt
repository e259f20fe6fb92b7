package com.cynoro.client.core.model

/**
 * Categories of push notifications.
 */
enum class NotificationCategory {
    /**
     * Renaming an entry means valueOf rejects the old name.
     */
    DUE_DATE_REMINDER,
    ASSIGNMENT,
    INVITATIONS,
    DAILY_DIGEST,
}
