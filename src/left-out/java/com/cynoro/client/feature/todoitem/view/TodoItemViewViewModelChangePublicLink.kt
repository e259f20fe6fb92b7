package com.cynoro.client.feature.todoitem.view

import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.failureMessage
import kotlinx.coroutines.flow.update

/**
 * Runs one public-link mutation and ENSURES the spinner resets, whether it succeeds or fails.
 */
internal suspend fun TodoItemViewViewModel.changePublicLink(
    change: suspend () -> Unit,
    failure: String,
) {
    try {
        change()
    } catch (cause: DataError) {
        errorMessage.value = cause.failureMessage(failure)
    } finally {
        // Also runs on cancellation and on exceptions other than DataError, which still propagate
        // after the spinner resets.
        resetLinkState()
    }
}

private fun TodoItemViewViewModel.resetLinkState() = linkState.update { it.copy(isChanging = false) }
