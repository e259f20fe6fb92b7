package com.cynoro.client.navigation

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Bookmark actions bind to the number keys: `Ctrl`/`Cmd`+`1`…`9`.
 * `BOOKMARK_KEYS[n - 1]` fires for the `n`-th bookmark.
 */
private val BOOKMARK_KEYS = listOf(
    Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
    Key.Six, Key.Seven, Key.Eight, Key.Nine,
)

/**
 * Renders a shortcut hint in the notation the user types: `⌘1` when the command
 * modifier is in use, `Ctrl+1` otherwise — `key` is the bare key (`"1…9"`, `","`).
 * This is a label only; gating uses [shortcutModifierIsCommand] and [toShortcut],
 * which enforce the same rule.
 */
internal fun shortcutLabel(key: String): String =
    if (shortcutModifierIsCommand) "⌘$key" else "Ctrl+$key"

/**
 * Translates a raw key event into the [Shortcut] it fires, or null when the
 * event isn't a bound shortcut. Only key-down events count; every binding needs
 * the platform modifier (`^`/`⌘`) held, except `Escape` ([Shortcut.ClosePanel]),
 * which fires regardless of modifiers.
 */
internal fun KeyEvent.toShortcut(): Shortcut? {
    // Only the platform's own modifier counts: on a command platform a held Ctrl alone does not
    // satisfy the check, and vice versa.
    val modPressed = if (shortcutModifierIsCommand) isMetaPressed else isCtrlPressed
    return when {
        // Key-up events are dropped, so one press fires a shortcut once rather than on both press
        // and release.
        type != KeyEventType.KeyDown -> null

        // Escape closes whatever panel is open, regardless of modifiers.
        key == Key.Escape -> Shortcut.ClosePanel

        // Every other binding holds the platform modifier (`^`/`⌘`).
        !modPressed -> null

        // This must stay above the plain N case, which would otherwise also match Shift+N and hide
        // NewList.
        key == Key.N && isShiftPressed -> Shortcut.NewList

        key == Key.N -> Shortcut.NewTodoItem

        // Shift is not checked here, so Shift+Comma also opens settings.
        key == Key.Comma -> Shortcut.Settings

        // Shifted digits are excluded; index + 1 gives a 1-based number, e.g. Key.Three is index
        // 2, giving bookmark 3.
        key in BOOKMARK_KEYS && !isShiftPressed -> Shortcut.OpenBookmark(BOOKMARK_KEYS.indexOf(key) + 1)

        else -> null
    }
}

/**
 * Attaches the app-level keyboard shortcuts ([toShortcut]) to a composable tree.
 * Key events only reach this node while focus is within it, so it requests focus
 * on first composition and takes it back whenever it loses focus.
 */
@Composable
internal fun Modifier.appShortcuts(onShortcut: (Shortcut) -> Unit): Modifier {
    // Remembered so the same requester stays attached across recompositions.
    val focusRequester = remember { FocusRequester() }
    var focusLostCount by remember { mutableIntStateOf(0) } // see onFocusChanged below
    // Also runs on first composition with the count at 0, which gives the node its initial focus.
    LaunchedEffect(focusLostCount) { focusRequester.requestFocus() }
    // Returning true only for a matched shortcut consumes that event before children see it;
    // unmatched keys pass through.
    return this
        .onPreviewKeyEvent { event -> event.toShortcut()?.also(onShortcut) != null }
        .focusRequester(focusRequester)
        .onFocusChanged { state ->
            // Bumping the counter restarts the LaunchedEffect above, which requests focus again.
            if (!state.hasFocus) focusLostCount++
        }
        .focusable() // lets this node take focus so the shortcuts receive key events
}
