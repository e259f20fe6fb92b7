/*
 * Lists the three fixed categories a notification event can belong to.
 */
package com.cynoro.client.core.model

enum class NotificationCategory {
    DUE_DATE_REMINDER,
    ASSIGNMENT,
    INVITATIONS
}
