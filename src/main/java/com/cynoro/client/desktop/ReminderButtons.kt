package com.cynoro.client.desktop

import com.cynoro.client.core.model.NotificationEvent
import kotlinx.coroutines.CoroutineScope

/**
 * The actions behind the buttons on a desktop reminder: *finished it*, and *undo*.
 *
 * @param scope the scope the actions are run in.
 */
class ReminderButtons(
    val scope: CoroutineScope,
    val complete: suspend (NotificationEvent) -> Unit,
    val undo: suspend (NotificationEvent) -> Unit,
)
