package com.cynoro.client.navigation

import androidx.compose.ui.input.key.KeyEvent
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import java.awt.event.KeyEvent as AwtKeyEvent

class ShortcutsTest {
    private fun press(keyCode: Int, char: Char, modifiers: Int) = KeyEvent(
        AwtKeyEvent(JPanel(), AwtKeyEvent.KEY_PRESSED, 0L, modifiers, keyCode, char),
    )

    private val platformModifier =
        if (shortcutModifierIsCommand) AwtKeyEvent.META_DOWN_MASK else AwtKeyEvent.CTRL_DOWN_MASK

    @Test
    fun theModifierWithCommaOpensSettings() {
        assertEquals(Shortcut.Settings, press(AwtKeyEvent.VK_COMMA, ',', platformModifier).toShortcut())
        // Without the modifier the comma is plain typing.
        assertNull(press(AwtKeyEvent.VK_COMMA, ',', 0).toShortcut())
    }
}
