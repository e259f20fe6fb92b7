/*
 * Renders a settings block with a heading and one labelled switch for hiding the navigation bar.
 * It holds no state: the caller owns the Boolean and must pass the new value back in for the
 * switch to change.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun DeviceSection(
    hideNavigationBar: Boolean,
    onHideNavigationBarChange: (Boolean) -> Unit,
) = Column {
    SectionHeading("This device")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label column all width the switch leaves free, so long text wraps
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Hide Android navigation bar")
            Text(
                "Swipe up from the bottom edge to show it briefly.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = hideNavigationBar,
            onCheckedChange = onHideNavigationBarChange,
        )
    }
}
