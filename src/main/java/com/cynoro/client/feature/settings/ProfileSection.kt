/*
 * Shows a profile header (avatar, display name and email) above photo action buttons and an
 * optional error line. The first overload gets ProfileViewModel from Koin, collects its uiState
 * with lifecycle awareness and hands the state and callbacks to the second overload. The isSaving
 * flag shows a small spinner and also disables both buttons, so neither action can be pressed
 * again until it clears.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.UserAvatar
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ProfileSection(
    viewModel: ProfileViewModel = koinViewModel(),
) {
    // Collection follows the lifecycle, so state updates stop while the owner is below the started
    // state, and each new value recomposes the stateless overload.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    ProfileSection(
        uiState = uiState,
        onChangePhoto = viewModel::onChangePhoto,
        onRemovePhoto = viewModel::onRemovePhoto,
    )
}

/** State-driven core, free of the view model. */
@Composable
fun ProfileSection(
    uiState: ProfileUiState,
    onChangePhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // Returning early here emits nothing at all, not even the error text, until uiState carries a
    // profile.
    val profile = uiState.profile ?: return
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(
                userId = profile.userId.value,
                name = profile.displayName,
                avatarVersion = profile.avatarVersion,
                modifier = Modifier.padding(end = 16.dp),
                size = 56.dp,
            )
            // The 1f weight takes the width left over after the avatar, which keeps any spinner at
            // the row's trailing end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = profile.displayName,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = profile.email,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (uiState.isSaving) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        // Photo actions; "Change photo" only shows when a picker is available.
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.Top,
        ) {
            if (uiState.canPickPhoto) {
                TextButton(
                    onClick = onChangePhoto,
                    enabled = !uiState.isSaving,
                ) {
                    Text("Change photo")
                }
            }
            // Remove appears only when the profile has a non-null avatarVersion, and it does not
            // depend on canPickPhoto.
            if (profile.avatarVersion != null) {
                TextButton(
                    onClick = onRemovePhoto,
                    enabled = !uiState.isSaving,
                ) {
                    Text("Remove")
                }
            }
        }
        // A non-null error is drawn last, below the photo actions, in the theme's error colour.
        uiState.error?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
