package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The sheet for creating or editing a list: name, icon, colour and "Show on Home", with [title]
 * above and a [submitLabel] button below. Every change goes through [actions]; the sheet shows
 * only what [form] holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListFormSheet(
    title: String,
    submitLabel: String,
    form: ListForm,
    actions: ListFormActions,
) {
    // Opened fully, and scrollable, so the submit button is reachable in a short window.
    ModalBottomSheet(
        onDismissRequest = actions.onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = form.name,
                onValueChange = actions.onNameChange,
                label = listFormSheetNameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            IconPicker(selected = form.icon, onSelect = actions.onIconChange)
            ColourPicker(selected = form.colour, onSelect = actions.onColourChange)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show on Home", modifier = Modifier.weight(1f))
                Switch(checked = form.showOnHome, onCheckedChange = actions.onShowOnHomeChange)
            }
            form.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                TextButton(onClick = actions.onDismiss) { Text("Cancel") }
                FilledTonalButton(onClick = actions.onSubmit, enabled = form.canSubmit) { Text(submitLabel) }
            }
        }
    }
}
