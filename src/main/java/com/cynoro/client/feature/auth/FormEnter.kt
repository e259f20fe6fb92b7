package com.cynoro.client.feature.auth

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Calls [onSubmit] when [canSubmit], otherwise focuses the first [FormField]
 * that is missing a value.
 */
fun submitOrFocusMissing(canSubmit: Boolean, onSubmit: () -> Unit, vararg fields: FormField) {
    if (canSubmit) {
        onSubmit()
    } else {
        // Only the first missing field, in argument order, gets focus; if none is missing, as
        // while submitting, nothing happens.
        fields.firstOrNull { it.isMissing }?.focus?.requestFocus()
    }
}

/**
 * Registers [focus] on a field and runs [onEnter] when Enter or NumPad Enter
 * is pressed down, consuming that key event.
 */
fun Modifier.enterField(focus: FocusRequester, onEnter: () -> Unit): Modifier =
    this
        .focusRequester(focus)
        .onPreviewKeyEvent {
            // Only KeyDown counts, so one press runs onEnter once rather than again on KeyUp.
            if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyDown) {
                onEnter()
                // Returning true consumes the event, so the focused field never handles this Enter
                // itself.
                true
            } else {
                false
            }
        }

/** Keyboard actions that run [onEnter] on the IME Done action. */
fun enterActions(onEnter: () -> Unit) = KeyboardActions(onDone = { onEnter() })
