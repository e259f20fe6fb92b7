/*
 * Shows a destructive delete-account button and a password-confirmation dialog, both driven by a
 * view model's observed UI state. DeleteAccountSection collects that state and always shows the
 * button. While the state reports confirming, it passes the state and the view model's handlers to
 * DeleteAccountDialog. The dialog keeps no state of its own: keystrokes, confirm and dismiss all
 * go to the view model.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import vallavio.feature.settings.generated.resources.Res
import vallavio.feature.settings.generated.resources.action_cancel
import vallavio.feature.settings.generated.resources.delete_account_confirm
import vallavio.feature.settings.generated.resources.delete_account_password_label
import vallavio.feature.settings.generated.resources.delete_account_title

/**
 * The view model defaults to one resolved through Koin, so a caller can pass its own instance
 * instead.
 */
@Composable
fun DeleteAccountSection(
    viewModel: DeleteAccountViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below started, and each new state recomposes this
    // section.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    TextButton(onClick = viewModel::onDeleteAccountClick) {
        Text(
            text = stringResource(Res.string.delete_account_title),
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Nothing here closes the dialog directly; it leaves composition only when a later state has
    // confirming set to false.
    if (uiState.confirming) {
        DeleteAccountDialog(
            uiState = uiState,
            onPasswordChange = viewModel::onPasswordChange,
            onConfirm = viewModel::onConfirm,
            onDismiss = viewModel::onDismiss,
        )
    }
}

/**
 * Takes plain state and callbacks instead of the view model, so it can be shown with any state.
 */
@Composable
fun DeleteAccountDialog(
    uiState: DeleteAccountUiState,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.delete_account_title)) },
        text = {
            Column {
                Text(
                    text = "This happens at once and can't be undone:\n\u2022 Lists only you are in are deleted, with everything in them.\n\u2022 Shared Lists stay for the others, with what you added; someone else takes over yours.\n\u2022 An active Premium subscription is cancelled now; time already paid for is lost.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                val password = uiState.password
                val errorMessage = uiState.errorMessage
                // The field displays uiState.password, so typed text appears only after the view
                // model stores it through onPasswordChange. A non-null errorMessage both adds
                // supporting text and switches the field to its error style.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = { Text(stringResource(Res.string.delete_account_password_label)) },
                    supportingText = errorMessage?.let { { Text(it) } },
                    isError = errorMessage != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = uiState.canDelete) {
                // Confirm is enabled only while canDelete is true.
                Text(
                    text = stringResource(Res.string.delete_account_confirm),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !uiState.isDeleting) {
                // Cancel is disabled while isDeleting is true, but onDismissRequest has no such
                // check, so tapping outside the dialog still calls onDismiss.
                Text(stringResource(Res.string.action_cancel))
            }
        },
    )
}
