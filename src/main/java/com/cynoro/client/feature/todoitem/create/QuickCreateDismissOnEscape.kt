/*
 * Key handler that calls the dismiss callback on Escape and reports the event as consumed only
 * then.
 */
package com.cynoro.client.feature.todoitem.create

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class QuickCreateDismissOnEscape(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
      // Only KeyDown matches, so the KeyUp from the same press neither dismisses again nor is
      // consumed.
      val matched: Boolean = event.key == Key.Escape && event.type == KeyEventType.KeyDown
      if (matched) onDismiss()
      return matched
  }
}
