package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Number of offline changes still waiting to sync; 0 when nothing is pending. */
val LocalPendingChanges: ProvidableCompositionLocal<Int> = compositionLocalOf { 0 }

/**
 * A small cloud icon button that shows how many offline changes are still waiting to sync. Tapping
 * it reveals a menu line describing the pending count. When nothing is pending, it renders nothing
 * and takes no space.
 */
@Composable
fun PendingSyncIndicator(count: Int) {
    // Negative counts count as nothing pending. Returning before remember drops the open state
    // whenever the count reaches zero, so the menu starts closed when changes are pending again.
    if (count <= 0) return

    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(
                imageVector = Icons.Filled.CloudUpload,
                contentDescription = null,
            )
        }
        // Placed inside the Box with the button so the menu anchors to the icon. It opens only on
        // tap, and any dismissal closes it.
        CynoroDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // Built from the current count, so the text follows updates while the menu is open.
            Text(
                text = pendingChangesLabel(count),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Human line for the pending-change count; pluralised. */
fun pendingChangesLabel(count: Int): String =
    if (count == 1) "1 change waiting to sync" else "$count changes waiting to sync"
