/*
 * Renders one settings row whose chip opens a menu of every reminder offset. Picking one closes
 * the menu and hands the choice to onChange. The row keeps no copy of the value and shows whatever
 * current the caller passes back, so menu visibility is its only local state.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cynoro.client.core.designsystem.component.CynoroDropdownMenu
import com.cynoro.client.core.designsystem.component.label
import com.cynoro.client.core.model.ReminderOffset

/**
 * The reminder lead new items get: the [current] offset as a chip that opens a menu of every
 * offset, with the last save's [error] below it.
 */
@Composable
internal fun DefaultReminderRow(
    current: ReminderOffset,
    error: String?,
    onChange: (ReminderOffset) -> Unit,
) = Column {
    // Held with remember, so it survives recomposition but resets to closed if the row leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the leftover width, which pushes the chip to the end of the
        // row.
        Text("Default reminder", modifier = Modifier.weight(1f))
        // The dropdown anchors to this Box, so it opens at the chip.
        Box(contentAlignment = Alignment.TopStart) {
            AssistChip(onClick = { expanded = true }, label = { Text(current.label()) })
            CynoroDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Lists entries in declaration order, so a new ReminderOffset shows up in the menu
                // without changes here.
                ReminderOffset.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label()) },
                        onClick = { expanded = false; onChange(option) },
                    )
                }
            }
        }
    }
    error?.let {
        // Drawn only when error is non-null, so no space is reserved below the row otherwise.
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
