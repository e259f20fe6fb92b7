package com.cynoro.client.core.data.notification

/**
 * Stable key for an assignment; a series id takes precedence over the item id.
 */
internal fun assignmentKey(todoItemId: String, seriesId: String?): String =
    if (seriesId != null) "assignment:series:$seriesId" else "assignment:$todoItemId"
