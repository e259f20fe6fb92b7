/*
 * Shows a full-width banner announcing an app update. The injected overload collects the version
 * to announce from observeBanner() and the download link from state, draws nothing while no
 * version is present, and builds the click handlers. The stateless overload only lays out the
 * text, a download button and a close icon, and reports clicks through its callbacks.
 */
package com.cynoro.client.feature.home

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.update.AppUpdates
import com.cynoro.client.core.model.AppVersion
import vallavio.feature.home.generated.resources.Res
import vallavio.feature.home.generated.resources.notification_dismiss
import vallavio.feature.home.generated.resources.update_banner_download
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * Update-available banner. Injects [AppUpdates], observes the version to announce, opens the
 * download link and dismisses the banner for that version.
 */
@Composable
fun UpdateBanner(appUpdates: AppUpdates = koinInject()) {
    // The flow is remembered per appUpdates instance, so recomposition keeps collecting the same
    // flow; until it emits, the value is null and the banner stays hidden.
    val newer by remember(appUpdates) { appUpdates.observeBanner() }.collectAsStateWithLifecycle(initialValue = null)
    val downloadUrl = appUpdates.state.collectAsStateWithLifecycle().value.downloadUrl
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // A null version ends composition here, so nothing below is drawn or remembered.
    val version = newer ?: return
    // Keyed on downloadUrl, so the handler opens the current link from state rather than the first
    // one captured.
    val onDownload = remember(uriHandler, downloadUrl) { { uriHandler.openUri(downloadUrl) } }
    // Dismissal runs in a coroutine from the composition's scope, which is cancelled if this
    // composable leaves composition.
    val onDismiss: () -> Unit = remember(scope, appUpdates, version) { { scope.launch { appUpdates.dismissBanner(version) } } }
    UpdateBanner(version = version, onDownload = onDownload, onDismiss = onDismiss)
}

/** Stateless banner: shows [version] with a download action and a dismiss control. */
@Composable
fun UpdateBanner(
    version: AppVersion,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes the free width and pushes both buttons to the row's end; version
            // appears through its string form.
            Text(
                text = "Update available: Cynoro $version",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onDownload) { Text(stringResource(Res.string.update_banner_download)) }
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(Res.string.notification_dismiss),
                )
            }
        }
    }
}
