package com.cynoro.client.core.designsystem.component

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shows a [message] with an "Undo" action on the snackbar.
 *
 * Returns [SnackbarResult.ActionPerformed] when the user taps "Undo" within
 * [window], [SnackbarResult.Dismissed] otherwise.
 */
suspend fun SnackbarHostState.showUndo(message: String, window: Duration): SnackbarResult {
    // Indefinite duration lets window alone set the lifetime; on timeout, showSnackbar is
    // cancelled and the snackbar removed.
    val result = withTimeoutOrNull(window) {
        showSnackbar(
            message = message,
            actionLabel = "Undo",
            duration = SnackbarDuration.Indefinite,
        )
    }
    // Timeout yields null, so an expired window counts as Dismissed.
    return result ?: SnackbarResult.Dismissed
}
