package com.cynoro.client.navigation

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ShortcutsTest {
    /** A key press as Compose hands it to the shell's key handler. */
    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, withModifier: Boolean) = KeyEvent(
        key = key,
        type = KeyEventType.KeyDown,
        isCtrlPressed = withModifier && !shortcutModifierIsCommand,
        isMetaPressed = withModifier && shortcutModifierIsCommand,
    )

    @Test
    fun theModifierWithCommaOpensSettings() {
        assertEquals(Shortcut.Settings, press(Key.Comma, withModifier = true).toShortcut())
        // Without the modifier the comma is plain typing.
        assertNull(press(Key.Comma, withModifier = false).toShortcut())
    }
}
