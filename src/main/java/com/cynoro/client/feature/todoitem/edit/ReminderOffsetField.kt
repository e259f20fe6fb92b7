/*
 * Shows the current reminder offset as a chip under a "Remind me" label and lets the user pick
 * another from a dropdown. The field keeps only whether the menu is open, while the chosen offset
 * is owned by the caller and passed in through offset.
 */
package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp

import com.cynoro.client.core.designsystem.component.CynoroDropdownMenu
import com.cynoro.client.core.designsystem.component.label
import com.cynoro.client.core.model.ReminderOffset

@Composable
fun ReminderOffsetField(offset: ReminderOffset, onOffsetChange: (ReminderOffset) -> Unit) {
    // Starts closed and lives only while this field stays in composition, because remember is not
    // saved across configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text("Remind me", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Box(contentAlignment = Alignment.TopStart) {
            AssistChip(
                onClick = { expanded = true },
                label = { Text(offset.label()) },
            )
            CynoroDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Lists every constant in declaration order, including the one already selected.
                ReminderOffset.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label()) },
                        onClick = { expanded = false; onOffsetChange(option) },
                    )
                }
            }
        }
    }
}
